// Stand-in for the Market licensing service (a host part, not rebuilt): it always answers
// "not licensed". Tests and the start runner register it with the host for the service's intent.
package market;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import evvadex.tools.ILicensingService;

public class LicensingServiceStandIn extends Service {
	public static final int NOT_LICENSED = 0x1;

	public static class LicensingBinder extends Binder implements ILicensingService {
		public LicensingBinder() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public void checkLicense(long nonce, String packageName, Listener listener) {
			listener.verifyLicense(NOT_LICENSED, null, null);
		}
	}

	private final LicensingBinder mBinder = new LicensingBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
