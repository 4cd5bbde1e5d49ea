package evvadex.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Asks the Market licensing service whether this install is licensed, and verifies a licensed
 * answer against the public key.
 */
public class NetClient implements ServiceConnection {
	public static final int LICENSED = 0x0;
	public static final int NOT_LICENSED = 0x1;
	public static final int LICENSED_OLD_KEY = 0x2;
	public static final int ERROR_RETRY = 0x101;
	public static final int ERROR_INVALID_SIGNATURE = 0x102;

	private final Context mContext;
	private final NetTransport mTransport;
	private final String mKey;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final SecureRandom mRandom = new SecureRandom();
	private NetCallback mCallback = null;
	private long mNonce = 0;
	private boolean mBound = false;

	public NetClient(Context context, NetTransport transport, String key) {
		mContext = context;
		mTransport = transport;
		mKey = key;
	}

	public synchronized void request(NetCallback callback) {
		mCallback = callback;
		mNonce = mRandom.nextLong();
		if (mBound) {
			mContext.unbindService(this);
			mBound = false;
		}
		Intent i = new Intent(ILicensingService.DESCRIPTOR).setPackage("com.android.vending");
		try {
			mBound = mContext.bindService(i, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			mBound = false;
		}
		if (!mBound) answer(ERROR_RETRY);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		ILicensingService s = (service != null) ? (ILicensingService)service.queryLocalInterface(ILicensingService.DESCRIPTOR) : null;
		if (s == null) {
			answer(ERROR_RETRY);
			return;
		}
		final long nonce = mNonce;
		s.checkLicense(nonce, mTransport.config.packageName, new ILicensingService.Listener() {
			@Override
			public void verifyLicense(int code, String signedData, String signature) {
				if (code == LICENSED || code == LICENSED_OLD_KEY) {
					if (!verify(nonce, signedData, signature)) code = ERROR_INVALID_SIGNATURE;
				}
				answer(code);
			}
		});
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	/** signedData is "code|nonce|package|versionCode|userId|timestamp", signed SHA1withRSA. */
	private boolean verify(long nonce, String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) return false;
			String[] f = signedData.split("\\|");
			return f.length >= 3 && Long.parseLong(f[1]) == nonce && f[2].equals(mTransport.config.packageName);
		} catch (Exception e) {
			return false;
		}
	}

	private void answer(final int code) {
		mTransport.setLastResponse(code);
		mHandler.post(new Runnable() {
			public void run() {
				NetCallback cb = mCallback;
				if (cb == null) return;
				if (code == LICENSED || code == LICENSED_OLD_KEY) cb.onFailure(code);
				else if (code == NOT_LICENSED) cb.onCancelled(code);
				else if (code == ERROR_RETRY) cb.onNoConnection(code);
				else cb.onServerError(code);
			}
		});
	}

	public synchronized void destroy() {
		mCallback = null;
		if (mBound) {
			try {
				mContext.unbindService(this);
			} catch (Exception e) {
			}
			mBound = false;
		}
	}
}
