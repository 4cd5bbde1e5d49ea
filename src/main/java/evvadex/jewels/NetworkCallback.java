package evvadex.jewels;

/**
 * The licence answers' handler under the second name Hub.initNetwork picks.
 */
public class NetworkCallback extends Hub.NetResponseHandler {
}
