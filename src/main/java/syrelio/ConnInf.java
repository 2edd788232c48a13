/*
 * Bundles one download's connection, streams, copy buffer, file names, size and whether the
 * connection attempt succeeded.
 */
package syrelio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class ConnInf {
  public HttpURLConnection conn ;
  public String fileName;
  public int fileSize;
  public String rawFileName = null;
  public InputStream input = null;
  public byte[] buffer;
  public OutputStream output = null;
  boolean proxyStatus = false;
}
