// Stand-in for the remote data warehouse that SyreLio.main downloads from, and for the
// HTTP proxy that setproxy or getDefaultproxy name; it is not the real server.
// Start: java stubs/Warehouse.java DIR PORT
// Serves on 127.0.0.1:PORT the file at DIR plus the request's path: 200 with its bytes, or 404.

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class Warehouse{

	public static void main(String[] argv) throws Exception {

		String dir = argv[0];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(argv[1])), 0);
		// proxy-form requests (GET http://host/path) give the same path
		server.createContext("/", exchange -> {
			File file = new File(dir, exchange.getRequestURI().getPath());
			if (file.isFile()){
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()){
					out.write(body);
				}
			}
			else{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();

	}

}
