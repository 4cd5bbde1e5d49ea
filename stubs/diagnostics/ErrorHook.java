// Stand-in for the outside diagnostics library that ResourceManager reports failures to.
package diagnostics;

import android.util.Log;

public class ErrorHook {
	public static void onThrow(Throwable t) {
		Log.e("ErrorHook", "caught", t);
	}
}
