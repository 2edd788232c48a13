/*
 * Runs SyreLio end to end against real local servers: each test starts an in-process HttpServer on
 * a free loopback port through serve, which registers it so stop can shut it down, and downloads
 * into a per-test TemporaryFolder. The serve handler shapes each response by path prefix, so a
 * test picks redirect, error, Content-Disposition or a large body just by the URL it asks for, and
 * read then checks the saved file by name. Some tests read or set SyreLio fields directly
 * (connInf, progressCount, downloadedSize), so they rely on those being visible within the
 * package.
 */
package syrelio;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SyreLioTest{

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every server started by serve, kept so that stop can release its port after each test, even
	 * one whose assertion failed.
	 */
	private final List<HttpServer> servers = new ArrayList<>();

	// Answers 200 with "data of " + path (10000 times under /big); under /cd with a
	// Content-Disposition too (the query, if any), under /old with a 302 to /new/c.txt, and under /error with a 500.
	private int serve(HttpServer server){
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/old")){
				// The Location is absolute and points back at this same server, so the followed
				// redirect stays local.
				exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/new/c.txt");
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(302, -1);
			}
			else if (path.startsWith("/error")){
				exchange.sendResponseHeaders(500, -1);
			}
			else{
				if (path.startsWith("/cd"))
					exchange.getResponseHeaders().add("Content-Disposition", exchange.getRequestURI().getQuery() == null ? "attachment; filename=\"a.txt\"" : exchange.getRequestURI().getQuery());
				// Example: /big.txt gives "data of /big.txt" (16 bytes) repeated 10000 times,
				// 160000 bytes in all.
				byte[] body = ("data of " + path).repeat(path.startsWith("/big") ? 10000 : 1).getBytes();
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()){
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		servers.add(server);
		// Port 0 at create lets the system pick a free port, and the real one is read back here.
		return server.getAddress().getPort();
	}

	private String start() throws Exception {
		return "http://127.0.0.1:" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	/**
	 * Binds a free port and closes it at once, so nothing is expected to be listening on the
	 * returned port.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)){
			return socket.getLocalPort();
		}
	}

	private SyreLio open(String url, String prefix, String outputFileName, Proxy proxy) throws Exception {
		return new SyreLio(url, folder.getRoot() + "/", prefix, outputFileName, proxy);
	}

	private void download(String url, String prefix, String outputFileName, Proxy proxy) throws Exception {
		open(url, prefix, outputFileName, proxy).downloadAll();
	}

	private String read(String name) throws Exception {
		return Files.readString(folder.getRoot().toPath().resolve(name));
	}

	@After
	public void stop(){
		for (HttpServer server : servers)
			server.stop(0);
	}

	@Test
	public void downloadAllNamesTheFile() throws Exception {
		String base = start();

		download(base + "/d/b.txt", null, null, null);
		assertEquals("data of /d/b.txt", read("b.txt"));
		// the query stays in a name made from the URL
		download(base + "/d/b.txt?x=1", null, null, null);
		assertEquals("data of /d/b.txt", read("b.txt_x=1"));
		download(base + "/cd/file", null, null, null);
		assertEquals("data of /cd/file", read("a.txt"));
		// getQuery decodes this to attachment; filename="a=b.txt"; size=5, checking that an '='
		// inside the quoted name and a trailing parameter are handled.
		download(base + "/cd/file?attachment;%20filename=%22a=b.txt%22;%20size=5", null, null, null);
		assertEquals("data of /cd/file", read("a=b.txt"));
		// The query decodes %2520 only to %20, so the header carries filename*=UTF-8''a%20b+c.txt;
		// that value must win over filename and be percent-decoded once, with + kept as a plus.
		download(base + "/cd/file?attachment;%20filename=%22x.txt%22;%20filename*=UTF-8''a%2520b+c.txt", null, null, null);
		assertEquals("data of /cd/file", read("a b+c.txt"));
		download(base + "/cd/file", null, "out.txt", null);
		assertEquals("data of /cd/file", read("out.txt"));
		download(base + "/d/b.txt", "p-", null, null);
		assertEquals("data of /d/b.txt", read("p-b.txt"));
		// Every character from the backslash to the pipe, in the given name and in the prefix "<",
		// is expected to become an underscore.
		download(base + "/d/b.txt", "<", "a\\b/c*d?e\"f>g|h", null);
		assertEquals("data of /d/b.txt", read("_a_b_c_d_e_f_g_h"));
	}

	@Test
	public void downloadwithProgressWritesEveryChunk() throws Exception {
		SyreLio s = open(start() + "/big.txt", null, null, null);
		// With progressCount at 10000, the 160000-byte body is expected to take more than one
		// call.
		s.progressCount = 10000;
		int calls = 0;
		while (s.downloadwithProgress() != -1)
			calls++;
		// A return of -1 ends the loop; the size and file contents are checked only after
		// finishDownload.
		s.finishDownload();

		assertTrue(calls > 1);
		assertEquals(s.connInf.fileSize, s.downloadedSize);
		assertEquals("data of /big.txt".repeat(10000), read("big.txt"));
	}

	@Test
	public void redirectIsFollowed() throws Exception {
		download(start() + "/old/x.txt", null, null, null);
		assertEquals("data of /new/c.txt", read("c.txt"));
	}

	@Test
	public void downloadGoesThroughProxy() throws Exception {
		// The same handler also acts as the proxy, since a proxy-form request still yields the
		// path /w/e.txt.
		int port = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		// warehouse.test has no address: only the proxy can answer
		download("http://warehouse.test/w/e.txt", null, null, SyreLio.setproxy("127.0.0.1", port));
		assertEquals("data of /w/e.txt", read("e.txt"));
	}

	@Test
	public void proxyTestTakesAnyAnswer() throws Exception {
		int port = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		// /error answers 500, yet any HTTP answer through the proxy counts as true; a port with no
		// listener must give false.
		assertTrue(SyreLio.proxyTest("http://warehouse.test/error", "127.0.0.1", port));
		assertFalse(SyreLio.proxyTest("http://warehouse.test/error", "127.0.0.1", closedPort()));
	}

	@Test
	public void getConnInfWhereNothingListens() throws Exception {
		SyreLio s = open("http://127.0.0.1:" + closedPort() + "/f.txt", null, null, null);
		// Opening a SyreLio already connects; with no listener, connInf is expected to report a
		// false proxyStatus and a null input instead of throwing.
		assertFalse(s.connInf.proxyStatus);
		assertNull(s.connInf.input);
	}

	@Test
	public void httpsWithSelfSignedCertificate() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/server.p12")){
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only the key managers matter for the server side; null trust managers and randomness
		// leave the JSSE defaults.
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));

		// Without this, the client would reject the server's self-signed certificate; it also
		// changes the JVM-wide defaults for every later https connection in this run.
		HttpsSetup.setupHttps();
		download("https://127.0.0.1:" + serve(server) + "/s/h.txt", null, null, null);
		assertEquals("data of /s/h.txt", read("h.txt"));
	}

}
