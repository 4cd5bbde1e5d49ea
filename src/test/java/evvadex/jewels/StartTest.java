/*
 * Drives the main activity under Robolectric through the Host helpers and checks what follows each
 * licence answer: a refusal box, a licensed answer whose signature fails, a licensed start, and a
 * refusal after the start. It also checks the network thread's news requests and crash reports
 * sent to a loopback StudioServer. Tests share the static Hub fields and the JVM-wide default
 * uncaught-exception handler. setUp clears that handler and tearDown restores it after stopping
 * the game's threads, so each test starts without a reporter left behind by an earlier one.
 */
package evvadex.jewels;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import evvadex.engine.GameProcessor;
import evvadex.engine.LevelManager;
import evvadex.engine.Utils;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import studio.StudioServer;

/** The start through main: the licence check, the start behind it, crash reports. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The default handler as it was before the test, put back in tearDown.
	 */
	private Thread.UncaughtExceptionHandler mHandler;

	@Before
	public void setUp() {
		// main chains onto the default handler; an earlier test's main must not report too
		mHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** Stops the game's threads; main's onDestroy (Hub.DeInit halts the JVM) is never reached. */
	@After
	public void tearDown() {
		// Processor stays null after a refusal, hence the check.
		if (Hub.Processor != null) Hub.Processor.killThread();
		Hub.killNetThread();
		Thread.setDefaultUncaughtExceptionHandler(mHandler);
	}

	@Test
	public void refusalShowsItsBoxAndEndsTheActivity() {
		main m = Host.start();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(box.isShowing());
		assertNull(Hub.Processor);
		assertNull(Hub.Game);
		// Only the box's neutral button is pressed; the activity must be finishing once the main
		// looper has run.
		box.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.idle();
		assertTrue(m.isFinishing());
	}

	/** The service answers "licensed" with a signature that does not verify: box 0, no game. */
	@Test
	public void licensedAnswerWithoutValidSignatureIsARefusal() {
		Host.registerLicensing(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				data.enforceInterface("com.android.vending.licensing.ILicensingService");
				// The signed data carries back the nonce and package name read from the request,
				// joined by pipes.
				String signed = "0|" + data.readLong() + "|" + data.readString() + "|1|user|1";
				IBinder listener = data.readStrongBinder();
				Parcel answer = Parcel.obtain();
				answer.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
				answer.writeInt(0);
				answer.writeString(signed);
				answer.writeString("c2lnbmF0dXJl");
				listener.transact(FIRST_CALL_TRANSACTION, answer, null, FLAG_ONEWAY);
				answer.recycle();
				return true;
			}
		});
		Host.resetLevels();
		// The activity is built directly, after resetting the levels, so this registered binder
		// answers the check.
		Robolectric.buildActivity(main.class).setup();
		Host.idle();
		assertNull(Hub.Processor);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(StringHolder.getString(9), Shadows.shadowOf(box).getMessage().toString());
	}

	@Test
	public void licensedAnswerStartsTheGameOnce() {
		main m = Host.startLicensed(false);
		GameProcessor p = Hub.Processor;
		MainGame g = Hub.Game;
		assertNotNull(p.getThread());
		assertNotNull(Hub.CallManager);
		assertNotNull(Hub.Sound);
		assertTrue(Hub.Net.isAlive());
		assertSame(Hub.GView2, p.getParent());
		// After message 70 reaches the dialog handler, the same Processor and Game must remain, so
		// no second start took place.
		m.DlgMsgHandler.sendEmptyMessage(70);
		Host.idle();
		assertSame(p, Hub.Processor);
		assertSame(g, Hub.Game);
	}

	@Test
	public void refusalAfterTheStartStopsTheLevel() throws Exception {
		Host.startLicensed(true);
		// mReady is private, so it is read by reflection; false means the level was stopped.
		Field ready = LevelManager.class.getDeclaredField("mReady");
		ready.setAccessible(true);
		assertFalse(ready.getBoolean(Hub.Levels));
		assertNull(Hub.Processor.getThread());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** The network thread answers a news request, and then takes the next one. */
	@Test
	public void newsIsAskedAgainOnceAnswered() throws Exception {
		StudioServer server = new StudioServer();
		try {
			// Points the app's network code at the loopback server before the activity starts.
			System.setProperty(Utils.SERVER_PROPERTY, server.address());
			Host.startLicensed(false);
			assertTrue(Hub.Net.newsRequest(0, (byte)0, (byte)1));
			boolean again = false;
			// Polls every 50 ms for up to 200 tries, about ten seconds, until a second request is
			// accepted.
			for (int i = 0; i < 200 && !again; i++) {
				Thread.sleep(50);
				again = Hub.Net.newsRequest(0, (byte)0, (byte)1);
			}
			assertTrue(again);
			Hub.killNetThread();
		} finally {
			System.clearProperty(Utils.SERVER_PROPERTY);
			server.stop();
		}
	}

	@Test
	public void uncaughtExceptionReachesTheStudioServer() throws Exception {
		StudioServer server = new StudioServer();
		try {
			System.setProperty(Utils.SERVER_PROPERTY, server.address());
			Host.start();
			Thread t = new Thread() {
				public void run() {
					throw new IllegalStateException("boom");
				}
			};
			// join waits for the thread to die, so the default handler has already sent its report
			// when the list is checked.
			t.start();
			t.join();
			assertEquals(1, server.reports.size());
			// request bytes, the key (4) and the CRC (4), two chars a byte
			char[] c = server.reports.get(0).toCharArray();
			// Each byte arrives as two chars, so 40 chars give 20 bytes.
			byte[] b = new byte[c.length / 2];
			Utils.charsToBytes(c, b, b.length);
			// With 20 bytes the key is bytes 12 to 15 and the CRC bytes 16 to 19, so only the
			// first 12 bytes are decoded.
			Utils.decodeByteArray(b, java.util.Arrays.copyOfRange(b, b.length - 8, b.length - 4), b.length - 8);
			// The first int of the decoded request is its type.
			assertEquals(OnlineRequester.REQTYPE_PHONE, Utils.intFromByteArr(b, 0));
			assertTrue(new String(b, "ISO-8859-1").contains("IllegalStateException: boom"));
		} finally {
			System.clearProperty(Utils.SERVER_PROPERTY);
			server.stop();
		}
	}
}
