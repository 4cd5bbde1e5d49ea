package evvadex.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the Market licensing service, bound by its intent, whether this install is licensed, and
 * hands the answer to the callback on the UI thread. A licensed answer counts only when its
 * signature verifies against the key and it names this request's nonce and package; otherwise it
 * is taken as "not licensed".
 */
public class NetClient implements ServiceConnection {
	/** The service's answers used here; any other is an error. */
	public static final int LICENSED = 0x0;
	public static final int NOT_LICENSED = 0x1;
	public static final int ERROR_CONTACTING_SERVER = 0x101;

	private static final String SERVICE_PACKAGE = "com.android.vending";

	/** The service's interface (ILicensingService.aidl), called through its binder. */
	interface LicensingService extends IInterface {
		String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

		void checkLicense(long nonce, String packageName, ResultListener listener) throws RemoteException;

		class Proxy implements LicensingService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void checkLicense(long nonce, String packageName, ResultListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(nonce);
					data.writeString(packageName);
					data.writeStrongBinder(listener.asBinder());
					mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}

	/** The listener's interface (ILicenseResultListener.aidl), which the service calls back. */
	interface ResultListener extends IInterface {
		String DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";

		void verifyLicense(int responseCode, String signedData, String signature);

		abstract class Stub extends Binder implements ResultListener {
			Stub() {
				attachInterface(this, DESCRIPTOR);
			}

			public IBinder asBinder() {
				return this;
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				if (code != FIRST_CALL_TRANSACTION) {
					return super.onTransact(code, data, reply, flags);
				}
				data.enforceInterface(DESCRIPTOR);
				int responseCode = data.readInt();
				String signedData = data.readString();
				String signature = data.readString();
				verifyLicense(responseCode, signedData, signature);
				return true;
			}
		}
	}

	/** One request: its nonce and callback. The answer may come on a binder thread. */
	private class Check extends ResultListener.Stub {
		final long nonce = mRandom.nextInt();
		final NetCallback callback;

		Check(NetCallback callback) {
			this.callback = callback;
		}

		public void verifyLicense(final int responseCode, final String signedData, final String signature) {
			mHandler.post(new Runnable() {
				public void run() {
					answer(Check.this, responseCode, signedData, signature);
				}
			});
		}
	}

	private final Context mContext;
	private final NetTransport mTransport;
	private final PublicKey mKey;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final SecureRandom mRandom = new SecureRandom();
	/** Requests made while the service is being bound. */
	private final List<Check> mWaiting = new ArrayList<Check>();
	private LicensingService mService = null;
	private boolean mBound = false;

	public NetClient(Context context, NetTransport transport, String key) {
		mContext = context;
		mTransport = transport;
		mKey = publicKey(key);
	}

	/** The key as a Base64 X.509 RSA public key; null when it is none, and then nothing verifies. */
	private static PublicKey publicKey(String key) {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
		} catch (Exception e) {
			return null;
		}
	}

	/** Asks the service; the first request binds it, later ones use the binding. On the UI thread. */
	public void request(NetCallback callback) {
		Check c = new Check(callback);
		if (mService != null) {
			send(c);
			return;
		}
		mWaiting.add(c);
		if (mBound) {
			return;
		}
		try {
			mBound = mContext.bindService(new Intent(LicensingService.DESCRIPTOR).setPackage(SERVICE_PACKAGE), this,
					Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			mBound = false;
		}
		if (!mBound) {
			sendWaiting();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (service != null) {
			mService = new LicensingService.Proxy(service);
		} else {
			// nothing behind the binding
			unbind();
		}
		sendWaiting();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public void destroy() {
		unbind();
	}

	private void unbind() {
		if (mBound) {
			try {
				mContext.unbindService(this);
			} catch (IllegalArgumentException e) {
			}
			mBound = false;
		}
		mService = null;
	}

	private void sendWaiting() {
		List<Check> waiting = new ArrayList<Check>(mWaiting);
		mWaiting.clear();
		for (Check c : waiting) {
			send(c);
		}
	}

	/** Without a service the request gets the no-connection answer. */
	private void send(Check c) {
		if (mService != null) {
			try {
				mService.checkLicense(c.nonce, mTransport.config.packageName, c);
				return;
			} catch (RemoteException e) {
				mService = null;
			}
		}
		c.verifyLicense(ERROR_CONTACTING_SERVER, null, null);
	}

	/** Hands the answer to the request's callback; the transport keeps it. On the UI thread. */
	private void answer(Check c, int code, String signedData, String signature) {
		if (code == LICENSED && !isSigned(c, signedData, signature)) {
			code = NOT_LICENSED;
		}
		mTransport.setLastResponse(code);

		if (code == LICENSED) {
			c.callback.onFailure(code);
		} else if (code == NOT_LICENSED) {
			c.callback.onCancelled(code);
		} else if (code == ERROR_CONTACTING_SERVER) {
			c.callback.onNoConnection(code);
		} else {
			c.callback.onServerError(code);
		}
	}

	/**
	 * signedData is "responseCode|nonce|packageName|versionCode|userId|timestamp", possibly
	 * followed by ":" and extras, signed SHA1withRSA; the signature comes in Base64.
	 */
	private boolean isSigned(Check c, String signedData, String signature) {
		if (mKey == null || signedData == null || signature == null) {
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(mKey);
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return false;
			}
			int end = signedData.indexOf(':');
			String[] f = (end < 0 ? signedData : signedData.substring(0, end)).split("\\|", -1);
			return f.length >= 6 && Integer.parseInt(f[0]) == LICENSED && Long.parseLong(f[1]) == c.nonce
					&& f[2].equals(mTransport.config.packageName);
		} catch (Exception e) {
			return false;
		}
	}
}
