// Stand-in for the Market app's licensing service, a part of the host, not of the app: the service
// bound by the intent "com.android.vending.licensing.ILicensingService" in package
// com.android.vending. It answers every check "not licensed" (0x1), unsigned. It speaks the
// service's binder protocol itself: checkLicense(long nonce, String packageName, listener) in, and
// the listener's verifyLicense(int responseCode, String signedData, String signature) back. Tests
// and the start runner register its binder with Robolectric for that intent.
package market;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class LicensingServiceStandIn extends Service {
	private static final String SERVICE = "com.android.vending.licensing.ILicensingService";
	private static final String LISTENER = "com.android.vending.licensing.ILicenseResultListener";
	private static final int NOT_LICENSED = 0x1;

	private final Binder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != FIRST_CALL_TRANSACTION) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(SERVICE);
			data.readLong();
			data.readString();
			IBinder listener = data.readStrongBinder();

			Parcel answer = Parcel.obtain();
			try {
				answer.writeInterfaceToken(LISTENER);
				answer.writeInt(NOT_LICENSED);
				answer.writeString(null);
				answer.writeString(null);
				listener.transact(FIRST_CALL_TRANSACTION, answer, null, FLAG_ONEWAY);
			} finally {
				answer.recycle();
			}
			return true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
