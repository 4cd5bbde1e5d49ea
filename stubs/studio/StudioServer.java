// Stand-in for the studio's server, on loopback: it keeps the crash reports it is sent, answers
// news requests with nothing new and other requests with an empty answer. Its address goes to the
// app through the system property evvadex.server (Utils.SERVER_PROPERTY).
package studio;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StudioServer {
	public final List<String> reports = new CopyOnWriteArrayList<String>();
	private final HttpServer mServer;

	public StudioServer() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
			if (exchange.getRequestURI().getPath().equals("/exception")) reports.add(body.toString("ISO-8859-1"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		mServer.start();
	}

	public String address() {
		return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}
}
