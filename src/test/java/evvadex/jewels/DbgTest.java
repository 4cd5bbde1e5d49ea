package evvadex.jewels;

import static evvadex.jewels.GameDriver.*;
import android.app.AlertDialog;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DbgTest {
	@Test
	public void dbg() {
		main m = start();
		System.out.println("DBG fin=" + m.isFinishing() + " ds=" + Hub.DialogShown + " fs=" + Hub.FadeShown + " same=" + (m == Hub.MainContext) + " dlg=" + dialog());
		keyUp(KeyEvent.KEYCODE_BACK);
		AlertDialog d = dialog();
		System.out.println("DBG dlg=" + d + " msg=" + (d == null ? "" : shadowOf(d).getMessage()) + " fin=" + m.isFinishing());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		System.out.println("DBG fin=" + m.isFinishing() + " ds=" + Hub.DialogShown);
	}
}
