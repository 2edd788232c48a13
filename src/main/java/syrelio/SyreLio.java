/*
 * Downloads an HTTP resource to a local file. getConnInf connects, follows 301/302/303 redirects
 * through the same proxy and picks a sanitized file name. The constructor then joins the target
 * directory and allocates a 4096-byte buffer. Either call downloadAll once, or call
 * downloadwithProgress until it returns -1 and then finishDownload to close both streams.
 */
package syrelio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyreLio{

	public ConnInf connInf;
	/**
	 * Bytes per downloadwithProgress call; a call stops on the first read that pushes its count
	 * past this.
	 */
	public int progressCount = 1024*1024;
	/**
	 * Running total over all downloadwithProgress calls.
	 */
	public int downloadedSize = 0;
	
	/**
	 * Creates the output file on first use; the finally block closes both streams even when a read
	 * or write fails.
	 */
	public void downloadAll() throws IOException{

		if (connInf.output == null && connInf.input!= null){
			connInf.output = new FileOutputStream(connInf.fileName);

		}

		int n;
		try{
			while ((n = connInf.input.read(connInf.buffer)) != -1) {
				if (n > 0) {
					connInf.output.write(connInf.buffer, 0, n);
				}
			}
		}finally{
			finishDownload();
		}
	
	}

	/**
	 * Returns the last read's count, or -1 at end of body, and closes nothing. With the 4096-byte
	 * buffer, 256 full reads reach exactly 1048576, which is not greater, so the 257th read ends
	 * the call at 1052672 bytes.
	 */
	public int downloadwithProgress()  throws IOException{
		
		if (connInf.output == null && connInf.input!= null){
			connInf.output = new FileOutputStream(connInf.fileName);

		}

		int n;
		int count = 0;
		while ((n = connInf.input.read(connInf.buffer)) != -1) {
			if (n > 0) {
				connInf.output.write(connInf.buffer, 0, n);
			}
			count +=n;
			if (count > progressCount){
				break;
			}
		}
		downloadedSize += count;
		return n;
	}

	public void finishDownload() throws IOException{
		connInf.output.close();
		connInf.input.close();
	}

	
	public SyreLio(String url, String targetdir, String prefix, String outputFileName, Proxy proxy)  throws IOException, KeyManagementException, NoSuchAlgorithmException {		
		connInf = getConnInf(url,targetdir,prefix,outputFileName,proxy);

		// The directory is joined after sanitizing, so its separators survive; it needs its own
		// trailing separator.
		connInf.fileName = String.format("%s%s", targetdir,connInf.fileName);
		connInf.buffer = new byte[4096];
		// no read timeout while the body is being downloaded
		connInf.conn.setReadTimeout(0);
		
	}

	/**
	 * True when any response, whatever its status, arrives through the proxy within the 10-second
	 * timeouts.
	 */
	public static boolean proxyTest(String url, String ipAdr, int port)  throws MalformedURLException, IOException {
			
		Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(ipAdr,port));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try{
			conn.getResponseCode();
			return true;
		}catch (Exception e){
			return false;
		}

	}


	public static Proxy setproxy (String ipAdr,int port){

		return new Proxy(Proxy.Type.HTTP,new InetSocketAddress(ipAdr,port));


	}

	public static Proxy getDefaultproxy (){

		return new Proxy(Proxy.Type.HTTP,new InetSocketAddress("proxy.example",3128));


	}



	
	public static ConnInf getConnInf(String url, String targetdir, String prefix, String outputFileName, Proxy proxy)  throws MalformedURLException, IOException {
		ConnInf connInf = new ConnInf();
		int responseCode;
		boolean redirect = true;

		
		if (proxy!= null)
			connInf.conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		else
			connInf.conn = (HttpURLConnection) new URL(url).openConnection();

		connInf.conn.setConnectTimeout(30000);
		connInf.conn.setReadTimeout(30000);
		
		// follow redirects manually, keeping the proxy for each hop
		while (redirect){
			redirect  = false;
			try{
				responseCode = connInf.conn.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP // 302
							|| responseCode == HttpURLConnection.HTTP_MOVED_PERM // 301
							|| responseCode == HttpURLConnection.HTTP_SEE_OTHER){
						redirect  = true; 
					}
				}
				// Any response, even an error status, counts as a working connection; an exception
				// returns early with input still null.
				connInf.proxyStatus = true;
			}catch(Exception e){
				connInf.proxyStatus = false;
				return connInf;
			}
			if (redirect){
		
				String newUrl = connInf.conn.getHeaderField("Location");
				if (proxy!= null)
					connInf.conn = (HttpURLConnection) new URL(newUrl).openConnection(proxy);
				else
					connInf.conn = (HttpURLConnection) new URL(newUrl).openConnection();
				connInf.conn.setConnectTimeout(30000);
				connInf.conn.setReadTimeout(30000);
			}
		}
		
		try{
			// getInputStream throws on error statuses, leaving input null for callers to check.
			connInf.input = connInf.conn.getInputStream();
		} catch(Exception e){
		}
		
		// -1 when no Content-Length is sent.
		connInf.fileSize =  connInf.conn.getContentLength();

		String raw = connInf.conn.getHeaderField("Content-Disposition");
		// filename*=charset'language'percent-encoded-name (RFC 5987) wins over filename="a.txt" or filename=a.txt
		Matcher encoded = Pattern.compile("(?i)(?:^|;)\\s*filename\\*\\s*=\\s*([^';\\s]+)'[^']*'([^;\\s]*)").matcher(raw == null ? "" : raw);
		Matcher plain = Pattern.compile("(?i)(?:^|;)\\s*filename\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;]*))").matcher(raw == null ? "" : raw);
		// filename*=UTF-8''a%20b.txt gives "a b.txt"; plus signs are escaped first so URLDecoder
		// keeps them instead of making spaces. Quoted plain names are taken as written, unquoted
		// ones trimmed.
		if (encoded.find())
			connInf.rawFileName = URLDecoder.decode(encoded.group(2).replace("+", "%2B"), encoded.group(1));
		else if (plain.find())
			connInf.rawFileName = plain.group(1) != null ? plain.group(1) : plain.group(2).trim();
		else{
			// getFile includes the query, so /d/c.txt?x=1 yields c.txt?x=1, later sanitized to
			// c.txt_x=1.
			StringTokenizer st = new StringTokenizer(connInf.conn.getURL().getFile(), "/");
			while (st.hasMoreTokens()) {
				connInf.rawFileName = st.nextToken();
			}
		}

		if (outputFileName!= null)
			connInf.fileName = outputFileName;
		else
			connInf.fileName = connInf.rawFileName;

		// The prefix is added before sanitizing, so a slash in it becomes an underscore.
		if (prefix != null){
			connInf.fileName = String.format("%s%s", prefix, connInf.fileName);
		}

		// replace characters that are not allowed in file names
		connInf.fileName = connInf.fileName.replaceAll("\\\\|/|\\*|\\?|\"|<|>|\\|","_");

		
		return connInf;
		
	}
	
	public static void main( String[] argv) throws Exception {

		HttpsSetup.setupHttps();


		String unsafeName = "'fds\\af/ds*a?\"fds<fds>fds|fds'";
		unsafeName.replaceAll("\\\\|/|\\*|\\?|\"|<|>|\\|","_");


		SyreLio download = new SyreLio("http://warehouse.personalgenomes.org/warehouse/ed430e9991d613014128cdb953a4a888+292+K@ant/var-GS00253-DNA_A01_200_37-ASM.tsv.bz2","./",null,null, null);

		// Input is null when connecting failed or the server returned an error status.
		if (download.connInf.input != null)
			download.downloadAll();

	}
	
}
