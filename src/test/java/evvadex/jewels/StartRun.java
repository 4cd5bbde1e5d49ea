package evvadex.jewels;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import evvadex.engine.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import studio.StudioServer;

/**
 * The start: runs main in Robolectric with the licensing stand-in as the host's part and the
 * studio stand-in on loopback, and prints what the user sees. Run with:
 * mvn -q test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
	@Test
	public void start() throws Exception {
		StudioServer studio = new StudioServer();
		System.setProperty(Utils.SERVER_PROPERTY, studio.address());
		try {
			main m = Host.start();
			System.out.println("game started: " + (Hub.Processor != null));
			AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
			if (box == null || !box.isShowing()) {
				System.out.println("no box shown");
				return;
			}
			System.out.println("box: " + Shadows.shadowOf(box).getTitle());
			System.out.println("message: " + printable(Shadows.shadowOf(box).getMessage()));
			Button pressed = null;
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button b = box.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE) {
					System.out.println("button: " + printable(b.getText()));
					if (pressed == null) pressed = b;
				}
			}
			System.out.println("pressing the first button");
			pressed.performClick();
			Host.idle();
			System.out.println("activity finished: " + m.isFinishing());
		} finally {
			System.clearProperty(Utils.SERVER_PROPERTY);
			studio.stop();
		}
	}

	/** The hidden texts decode to bytes outside printable ASCII: those print as '?'. */
	private static String printable(CharSequence s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) b.append(s.charAt(i) >= 0x20 && s.charAt(i) < 0x7f ? s.charAt(i) : '?');
		return b.toString();
	}
}
