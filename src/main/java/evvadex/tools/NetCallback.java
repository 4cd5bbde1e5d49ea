package evvadex.tools;

/**
 * Answers of the licence check: onFailure is the licensed answer, onCancelled "not licensed",
 * onNoConnection a retry or no service, onServerError any other error code.
 */
public interface NetCallback {
	void onServerError(int code);
	void onCancelled(int code);
	void onFailure(int code);
	void onNoConnection(int code);
}
