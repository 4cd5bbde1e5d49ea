package evvadex.tools;

import android.content.Context;

/** Carries the configuration to the licence client and keeps the last answer. */
public class NetTransport {
	public final Context context;
	public final ClientConfig config;
	private int mLastResponse = -1;

	public NetTransport(Context context, ClientConfig config) {
		this.context = context;
		this.config = config;
	}

	public synchronized void setLastResponse(int code) {
		mLastResponse = code;
	}

	public synchronized int getLastResponse() {
		return mLastResponse;
	}
}
