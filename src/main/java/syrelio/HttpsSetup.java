/*
 * Installs, for the whole process, a TLS context and host-name check that accept any server, so
 * every HttpsURLConnection opened after the call uses them.
 */
package syrelio;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsSetup{

	// Trusts every server certificate and host name, so that https servers with
	// self-signed certificates can be downloaded from.
	public static void setupHttps() throws NoSuchAlgorithmException, KeyManagementException {

		// The check methods have empty bodies and the issuer list is empty, so no certificate
		// chain is ever rejected.
		TrustManager[] trustAll = new TrustManager[]{ new X509TrustManager(){
			public X509Certificate[] getAcceptedIssuers(){
				return new X509Certificate[0];
			}
			public void checkClientTrusted(X509Certificate[] certs, String authType){
			}
			public void checkServerTrusted(X509Certificate[] certs, String authType){
			}
		}};

		SSLContext sc = SSLContext.getInstance("TLS");
		// A null key-manager array sends no client certificate, and the trust array holds only the
		// accepting manager above.
		sc.init(null, trustAll, new java.security.SecureRandom());
		// These setters change the JVM-wide defaults, so connections created before the call keep
		// their earlier factory and verifier.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);

	}

}
