package evvadex.jewels;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import evvadex.engine.LevelManager;
import market.LicensingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts main in Robolectric with the licensing stand-in registered as the host's part. */
public class Host {
	public static void registerLicensing() {
		registerLicensing(Robolectric.setupService(LicensingServiceStandIn.class).onBind(LICENSING));
	}

	/** The Market licensing service's intent, as the app binds it. */
	public static final Intent LICENSING = new Intent("com.android.vending.licensing.ILicensingService")
			.setPackage("com.android.vending");

	/** Makes binder the host's licensing service. */
	public static void registerLicensing(IBinder binder) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(LICENSING,
				new ComponentName("com.android.vending", LicensingServiceStandIn.class.getName()), binder);
	}

	public static main start() {
		resetLevels();
		registerLicensing();
		main m = Robolectric.buildActivity(main.class).setup().get();
		idle();
		return m;
	}

	/**
	 * Starts main and delivers the licensed answer (70) before any other: the game starts behind
	 * the check. With the stand-in, its refusal follows; without it, the host has no licensing
	 * service and the check's no-connection answer is tolerated once licensed.
	 */
	public static main startLicensed(boolean standIn) {
		resetLevels();
		if (standIn) registerLicensing();
		ActivityController<main> c = Robolectric.buildActivity(main.class).create();
		main m = c.get();
		m.DlgMsgHandler.sendMessageAtFrontOfQueue(m.DlgMsgHandler.obtainMessage(70));
		c.start().postCreate(null).resume().visible();
		idle();
		return m;
	}

	/** A new process has no LevelManager yet; the singleton would keep an earlier test's levels. */
	public static void resetLevels() {
		try {
			java.lang.reflect.Field f = LevelManager.class.getDeclaredField("mObj");
			f.setAccessible(true);
			f.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
