package evvadex.jewels;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import evvadex.engine.GameProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import studio.StudioServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void refusalShowsItsBoxAndEndsTheActivity() {
		main m = Host.start();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(box);
		assertNull(Hub.Processor);
		assertNull(Hub.Game);
		box.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.idle();
		assertTrue(m.isFinishing());
	}

	@Test
	public void licensedAnswerStartsTheGameOnce() {
		main m = Host.startLicensed(false);
		GameProcessor p = Hub.Processor;
		assertNotNull(p);
		assertNotNull(Hub.Game);
		assertNotNull(Hub.CallManager);
		assertNotNull(Hub.Sound);
		assertSame(Hub.GView2, p.getParent());
		m.DlgMsgHandler.sendEmptyMessage(70);
		Host.idle();
		assertSame(p, Hub.Processor);
	}

	@Test
	public void refusalAfterTheStartStopsTheGame() {
		Host.startLicensed(true);
		assertNull(Hub.Processor.getThread());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void uncaughtExceptionReachesTheStudioServer() throws Exception {
		StudioServer server = new StudioServer();
		try {
			System.setProperty("evvadex.server", server.address());
			Host.start();
			Hub.original_handler = null;
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
			assertEquals(1, server.reports.size());
			assertFalse(server.reports.get(0).isEmpty());
		} finally {
			System.clearProperty("evvadex.server");
			server.stop();
		}
	}
}
