package evvadex.engine;

/**
 * A sprite that runs through its frames when played.
 */
public class SpriteAnimation extends Sprite {

	private boolean mPlaying = false;
	private float mFps = 0;
	private int mLoops = 0;
	private int mKeepLastFrame = 0;
	private float mTime = 0;

	public SpriteAnimation(String name, String fname, int frames_per_line, int frames_total) {
		super(name, fname, frames_per_line, frames_total);
	}

	/**
	 * Runs all frames loops times at fps frames per second from frame 0. Afterwards the last
	 * frame stays when keepLastFrame is non-zero; with 0 it goes back to frame 0.
	 */
	public void play(float fps, int loops, int keepLastFrame) {
		mFps = fps;
		mLoops = loops;
		mKeepLastFrame = keepLastFrame;
		mTime = 0;
		mPlaying = true;
		setCurFrame(0);
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	@Override
	public void process(float dt) {
		super.process(dt);
		if (!mPlaying) return;
		mTime += dt;
		int n = (int)(mTime * mFps);
		if (n >= getFramesCount() * mLoops) {
			mPlaying = false;
			setCurFrame(mKeepLastFrame != 0 ? getFramesCount() - 1 : 0);
		} else {
			setCurFrame(n % getFramesCount());
		}
	}
}
