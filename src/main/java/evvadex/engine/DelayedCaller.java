package evvadex.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs tasks after a delay, counted in the time quanta given to process. Each task belongs to an
 * owner so all tasks of one owner can be dropped.
 */
public class DelayedCaller {

	private static class Task {
		Object owner;
		Runnable job;
		float delay;
	}

	private List<Task> mTasks = new ArrayList<Task>();

	public void addInlineTask(Object owner, Runnable job, float delay) {
		Task t = new Task();
		t.owner = owner;
		t.job = job;
		t.delay = delay;
		mTasks.add(t);
	}

	/**
	 * Calls the owner's public method without arguments of that name when due.
	 */
	public void addTask(final Object owner, final String method_name, float delay) {
		addInlineTask(owner, new Runnable() {
			public void run() {
				try {
					owner.getClass().getMethod(method_name).invoke(owner);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, delay);
	}

	public void killAll() {
		mTasks.clear();
	}

	public void killAllObjectTasks(Object owner) {
		for (int i = mTasks.size() - 1; i >= 0; i--) {
			if (mTasks.get(i).owner == owner) mTasks.remove(i);
		}
	}

	/**
	 * Counts down every task and runs those that are due, in the order they were added. Tasks
	 * added meanwhile start counting with the next call; tasks dropped meanwhile do not run.
	 */
	public void process(float dt) {
		List<Task> tasks = new ArrayList<Task>(mTasks);
		for (Task t : tasks) {
			if (!mTasks.contains(t)) continue;
			t.delay -= dt;
			if (t.delay <= 0) {
				mTasks.remove(t);
				t.job.run();
			}
		}
	}
}
