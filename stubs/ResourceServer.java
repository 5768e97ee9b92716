import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the game's resource server at http://wap.example/rpg/, which can't be had here: a
 * small HTTP server on 127.0.0.1 that answers GET /rpg/NAME with the file NAME from a folder
 * (src/main/resources unless told otherwise), and 404 for anything else. The game reaches it
 * through the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
 * Run: java stubs/ResourceServer.java [port [folder]]
 */
public final class ResourceServer {
	private ResourceServer() {
	}

	public static HttpServer start(final int port, final File folder) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(final HttpExchange exchange) throws IOException {
				final String path = exchange.getRequestURI().getPath();
				final File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
				if (!exchange.getRequestMethod().equals("GET") || !path.startsWith("/rpg/")
						|| path.indexOf('/', 5) >= 0 || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				exchange.sendResponseHeaders(200, file.length());
				final OutputStream out = exchange.getResponseBody();
				final FileInputStream in = new FileInputStream(file);
				try {
					final byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
					exchange.close();
				}
			}
		});
		server.start();
		return server;
	}

	public static void main(final String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		final File folder = new File(args.length > 1 ? args[1] : "src/main/resources");
		start(port, folder);
		System.out.println("Serving " + folder + " as http://wap.example/rpg/ on 127.0.0.1:" + port);
	}
}
