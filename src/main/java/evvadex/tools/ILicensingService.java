package evvadex.tools;

import android.os.IInterface;

/**
 * The Market licensing service's interface, reached in process through the binder's local
 * interface under DESCRIPTOR.
 */
public interface ILicensingService extends IInterface {
	String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

	void checkLicense(long nonce, String packageName, Listener listener);

	interface Listener {
		void verifyLicense(int responseCode, String signedData, String signature);
	}
}
