package evvadex.tools;

/** What the licence client sends about this install. */
public class ClientConfig {
	public final byte[] salt;
	public final String packageName;
	public final String deviceId;

	public ClientConfig(byte[] salt, String packageName, String deviceId) {
		this.salt = salt;
		this.packageName = packageName;
		this.deviceId = deviceId;
	}
}
