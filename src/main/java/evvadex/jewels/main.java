/*
 * Starts the game. onCreate fits a 320x480 layout to the screen, builds four border strips around
 * an empty slot for the game view, registers the shared managers on Hub and installs a crash
 * reporter, then starts the licence check behind a progress dialog. Licence answers arrive as
 * messages on DlgMsgHandler. initEnd later puts Hub.Processor into the slot. Once Processor
 * exists, keys, touches and focus changes go to it, while menu items and pause and resume go
 * through Hub.
 */
package evvadex.jewels;

import evvadex.engine.LevelManager;
import evvadex.engine.R;
import evvadex.engine.ResourceManager;
import evvadex.engine.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * The launcher activity: sets up the screen and the shared objects, then asks for the licence.
 * The game starts only when the licensed answer reaches DlgMsgHandler (Hub.onDialogMessage).
 */
public class main extends Activity {

	private static final int MENU_PAUSE = 1;
	private static final int MENU_RESUME = 2;
	private static final int MENU_STOP = 3;

	/** Hands the licence answers' codes (65, 66, 69, 70) to Hub.onDialogMessage. */
	public Handler DlgMsgHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Hub.onDialogMessage(msg.what);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Hub.Init(this);
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Hub.Imei = (id != null) ? id : "";

		// The 320x480 layout is scaled to fit the screen, keeping its aspect; strips fill the rest.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Hub.setRes(dm.widthPixels, dm.heightPixels);
		// Comparing cross products avoids division: the screen is wider than 2:3 when width*480 >
		// height*320. For 800x480, 384000 > 153600, so the game gets 320x480 and each side strip
		// is (800-320)/2 = 240. For 480x800, 230400 < 256000, so the game gets 480x720 and the
		// strips above and below are 40 each.
		if (dm.widthPixels * 480 > dm.heightPixels * 320) {
			Hub.setScreenSize(dm.heightPixels * 320 / 480, dm.heightPixels);
		} else {
			Hub.setScreenSize(dm.widthPixels, dm.widthPixels * 480 / 320);
		}
		// These ratios map screen pixels to layout units; for 480x720 both are 1.5. ScaleOn is
		// false only at exactly 320x480.
		Hub.TouchRatioX = Hub.ScreenX / 320f;
		Hub.TouchRatioY = Hub.ScreenY / 480f;
		Hub.ScaleOn = (Hub.ScreenX != 320 || Hub.ScreenY != 480);

		// strips 1 and 2 above and below, 3 and 4 at the sides of the game view (added by initEnd)
		int stripX = (Hub.ResX - Hub.ScreenX) / 2, stripY = (Hub.ResY - Hub.ScreenY) / 2;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		PicView p1 = new PicView(this, 1), p2 = new PicView(this, 2), p3 = new PicView(this, 3), p4 = new PicView(this, 4);
		// p3 and p4 sit next to each other for now; initEnd inserts the game view at index 1,
		// between them. With an odd difference, integer division leaves a pixel uncovered.
		row.addView(p3, new LinearLayout.LayoutParams(stripX, Hub.ScreenY));
		row.addView(p4, new LinearLayout.LayoutParams(stripX, Hub.ScreenY));
		root.addView(p1, new LinearLayout.LayoutParams(Hub.ResX, stripY));
		root.addView(row, new LinearLayout.LayoutParams(Hub.ResX, Hub.ScreenY));
		root.addView(p2, new LinearLayout.LayoutParams(Hub.ResX, stripY));
		Hub.setViews(p1, p2, p3, p4, root, row);
		setContentView(root);

		Hub.setResMan(ResourceManager.Init());
		Hub.setLevMan(LevelManager.Init());
		Hub.setNetwork(new OnlineRequester());

		// The earlier handler is kept so that it still runs after the report is sent.
		Hub.original_handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, final Throwable e) {
				// reported from a thread of its own: the UI thread may not use the network
				Thread report = new Thread() {
					public void run() {
						OnlineRequester.processPhoneMessage(OnlineRequester.REQTYPE_SUB_EXCEPTION, Utils.getSoftwareVersion(),
								Build.VERSION.RELEASE, 0, Utils.getFullStackTraceString(e));
					}
				};
				report.start();
				try {
					// Waiting here ensures the report finishes before the earlier handler runs; an
					// interrupt just ends the wait early.
					report.join();
				} catch (InterruptedException ie) {
				}
				// With no earlier handler, the exception is only reported.
				if (Hub.original_handler != null) Hub.original_handler.uncaughtException(t, e);
			}
		});

		Hub.initNetwork();
		// The dialog is kept in Hub.Progress, where code outside this method can close it.
		Hub.Progress = ProgressDialog.show(this, "", "Checking the licence...", true);
		Hub.retryLastResult();
	}

	/** Shows the game view between the side strips, once the game has started. */
	public void initEnd() {
		// The parent check keeps the view from being added twice, which Android rejects with an
		// exception. When there is no Processor, nothing happens.
		if (Hub.Processor != null && Hub.Processor.getParent() == null) {
			Hub.GView2.addView(Hub.Processor, 1, new LinearLayout.LayoutParams(Hub.ScreenX, Hub.ScreenY));
			Hub.Processor.requestFocus();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_PAUSE, 0, R.string.menu_pause).setIcon(R.drawable.pause);
		menu.add(0, MENU_RESUME, 0, R.string.menu_resume).setIcon(R.drawable.resume);
		menu.add(0, MENU_STOP, 0, R.string.menu_stop).setIcon(R.drawable.saveandexit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PAUSE:
			Hub.PauseGame();
			return true;
		case MENU_RESUME:
			Hub.ResumeGame();
			return true;
		case MENU_STOP:
			// as the game's SAVE AND EXIT
			if (Hub.Game != null) {
				// The flag is cleared and the game paused before saveAll(true) and ExitGame run in
				// that order. With no game yet, the item is still consumed.
				Hub.Game.getMainData().userExit = false;
				Hub.PauseGame();
				Hub.Game.saveAll(true);
				Hub.ExitGame();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While Processor exists, its result is returned and the activity's default key handling
		// is skipped.
		if (Hub.Processor != null) return Hub.Processor.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (Hub.Processor != null) return Hub.Processor.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (Hub.Processor != null) return Hub.Processor.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (Hub.Processor != null) Hub.Processor.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This runs on every pause. ResumeGame also runs on the first resume, right after
		// onCreate, before the game may exist.
		Hub.PauseGame();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Hub.ResumeGame();
	}

	/** Releases everything and ends the process (Hub.DeInit halts it). */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Hub.DeInit();
	}
}
