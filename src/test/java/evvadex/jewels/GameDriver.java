package evvadex.jewels;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.R;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the game under Robolectric as GameProcessor's loop would, one frame at a time, from behind
 * the licence check (the licensed answer 70 reaches main.DlgMsgHandler).
 */
public class GameDriver {
	public static final float DT = 0.05f;

	/** A fresh activity behind the licence, the game started and stepped until the menu is up. */
	public static main start() {
		// Host resets the LevelManager singleton, which would keep the previous test's levels.
		main m = Host.startLicensed(false);
		Hub.Game.startGame();
		step(7);
		return m;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the frames of the given seconds, then the UI thread's pending work (dialogs). */
	public static void step(float seconds) {
		for (float t = 0; t < seconds; t += DT) {
			Hub.TimeQuantum = DT;
			Hub.CallManager.process(DT);
			Hub.Levels.process(DT);
		}
		idle();
	}

	public static String active() {
		return Hub.Levels.getActiveGameName();
	}

	public static BaseGameLevel level() {
		return Hub.Levels.get(active());
	}

	public static void send(int message, int val0, int val1, int val2) {
		GameProcessor.ControlMessage msg = new GameProcessor.ControlMessage();
		msg.message = message;
		msg.val0 = val0;
		msg.val1 = val1;
		msg.val2 = val2;
		Hub.Levels.handle(msg);
		Hub.Levels.dispatchAllGuiMessages();
	}

	public static void touch(int x, int y) {
		send(GameProcessor.TOUCH_DOWN, 0, x, y);
		step(0.1f);
	}

	/** Taps a button at its centre and lets it come up again (0.3 s), as the player would. */
	public static void tap(String name) {
		GraphicElement e = level().getElement(name);
		send(GameProcessor.TOUCH_DOWN, 0, (int)e.getXBeforeGen() + e.getWidth() / 2, (int)e.getYBeforeGen() + e.getHeight() / 2);
		step(0.35f);
		Hub.Levels.dispatchAllGuiMessages();
		step(0.1f);
	}

	/**
	 * A profile in slot n as the game keeps it, made current with the given progress, as a
	 * player who had got that far would have it.
	 */
	public static void profile(int n, String name, int level, int crystals, int score) {
		Hub.Game.createProfile(n, name);
		Hub.Game.getMainData().currentProfile = name;
		MainGame.SaveDataProfile p = Hub.Game.getProfileData();
		p.level = level;
		p.crystals = crystals;
		p.score = score;
		Hub.Game.saveCurrentProfile(false);
	}

	public static AlertDialog dialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks a button of the showing dialog (typing text first into a text box) and hands the
	 * answer the button queued to the level, as the game thread does with QUERY_RESULT.
	 */
	public static void answer(int button, String text, int code) {
		AlertDialog d = dialog();
		if (text != null) ((EditText)d.findViewById(R.id.profilename_edit)).setText(text);
		click(button);
		if (code >= 0) send(GameProcessor.QUERY_RESULT, text != null ? 1 : 0, code, 0);
		step(0.1f);
	}

	/** Clicks a button of the showing dialog; its listener runs on the UI thread. */
	public static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** A key released on the game view, as main.onKeyUp hands it on. */
	public static void keyUp(int keyCode) {
		Hub.Processor.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}
}
