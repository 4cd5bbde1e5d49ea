package evvadex.jewels;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs main in Robolectric with the licensing stand-in as the host's part and prints
 * what the user sees. Run with: mvn -q test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
	@Test
	public void start() {
		main m = Host.start();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("game started: " + (Hub.Processor != null));
		if (box == null) {
			System.out.println("no box shown");
			return;
		}
		System.out.println("box: " + org.robolectric.Shadows.shadowOf(box).getTitle());
		Button pressed = null;
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			Button b = box.getButton(which);
			if (b != null && b.getVisibility() == android.view.View.VISIBLE) {
				System.out.println("button: " + b.getText());
				if (pressed == null) pressed = b;
			}
		}
		System.out.println("pressing the first button");
		pressed.performClick();
		Host.idle();
		System.out.println("activity finished: " + m.isFinishing());
	}
}
