package com.solletor.securestore.bw;

import com.solletor.hostnameverifier.bw.PromiscuousHostnameVerifier;
import com.solletor.hostnameverifier.bw.SimpleHostnameVerifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * Holds one TLS socket factory built from a single JKS keystore, which serves as both key and
 * trust material for every request.
 */
public class SecureStoreHTTPS
{

  private TrustManager[] trustManagers;
  private KeyManager[] keyManagers;
  private SSLSocketFactory defaultSSLSocketFactory;
  private Logger log = Logger.getLogger(SecureStoreHTTPS.class);
  
  public SecureStoreHTTPS(String keyStoreFilename, String keyStorePassword) throws IOException
  {
    try
    {
        setKeyStore(keyStoreFilename, keyStorePassword);
    }
    catch(Exception e)
    {
      // Every setup failure, such as a missing file or a wrong password, becomes an IOException
      // carrying only the original message. The cause is dropped.
      throw new IOException(e.getMessage());
    }
  }
  
  /**
   * Sends the request to the given host over HTTPS
   * and returns the result: connects to host,
   * sends request, reads response, done.
   * 
   * @param host The host we want to connect to
   * @param httpsCommand The path and request properties we want to feed the host
   * @param validateHost whether the host name is checked against the cert
   * @return The content returned by the host
   * @throws SocketException If connecting to or authenticating with the 
   * host fails.
   * @throws MalformedURLException If the httpsCommand is invalid
   * @throws IOException If an error occurs trying to open the connection 
   * or reading the response contents.
   */
  public HTTPResponse sendHTTPSCommand(String host, 
      String httpsCommand, boolean validateHost) 
      throws SocketException, MalformedURLException, IOException
  {    
    assert (host != null && host!= "" && defaultSSLSocketFactory != null) 
      : "host and/or socket factory is null, SecureStoreHTTPS was not initialized properly";
    HttpsURLConnection connection = null;

    /*
     * Build the URL from the host and add the URL path exactly as-is
     */
    String urlStr = "https://" + host + httpsCommand;
    URL url = new URL(urlStr);

    //Open a connection for the current protectedURI, using SSL
    connection = (HttpsURLConnection)url.openConnection();
    // The keystore-based factory is set on this connection only, so the JVM default HTTPS socket
    // factory stays unchanged.
    connection.setSSLSocketFactory(defaultSSLSocketFactory);

    if(validateHost)
      connection.setHostnameVerifier(new SimpleHostnameVerifier());
    else
      connection.setHostnameVerifier(new PromiscuousHostnameVerifier());

    // Opening the input stream sends the request. Statuses of 400 and above surface here as
    // IOExceptions, so a returned HTTPResponse carries a lower code.
    InputStream input = connection.getInputStream();
    // InputStreamReader without a charset decodes the body with the platform default encoding.
    BufferedReader dataInput = new BufferedReader(new InputStreamReader(input));

    /*
     * Write the result to a HTTPResponse's Result String
     */        
    assert (dataInput != null): "URL connection input stream was null";
    String line;
    String content = "";
    // readLine strips line terminators, so lines are joined with no separator. For example,
    // "ab\ncd" becomes "abcd".
    while ((line =  dataInput.readLine() ) != null) 
    {
      content += line;
    }

    return new HTTPResponse(content, connection.getResponseCode());
  }
  
  /**
   * Helper method
   * @throws KeyStoreException
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   * @throws IOException
   */
  private KeyStore createKeyStore(URL url, String password)
    throws KeyStoreException, NoSuchAlgorithmException, 
            CertificateException, IOException 
  {
    assert (url != null):
      "createKeyStore should never be called with null url";
    // The keystore type is fixed to JKS.
    KeyStore keystore = KeyStore.getInstance("jks");
    InputStream is = null;
    try 
    {
      is = url.openStream();
      // With a null password the store is loaded without an integrity check.
      keystore
          .load(is, password != null ? password.toCharArray() : null);
    } 
    finally 
    {
      if (is != null) 
      {
        is.close();
      }
    }

    return keystore;
  }

  /**
   * Load the KeyStore, KeyManager and TrustManager from the given keystore
   * file and build the socket factory used for the HTTPS connections
   *    
   * @param keystoreFN  the keystore file name
   * @param keystorePW  the keystore password
   * @throws KeyManagementException
   * @throws NoSuchAlgorithmException
   * @throws IOException
   * @throws CertificateException
   * @throws KeyStoreException
   * @throws UnrecoverableKeyException
   * @throws IllegalArgumentException 
   */
  private void setKeyStore(String keystoreFN, String keystorePW) 
          throws KeyManagementException, NoSuchAlgorithmException, 
          IOException, CertificateException, KeyStoreException, 
          UnrecoverableKeyException, IllegalArgumentException
  {
    if (keystoreFN == null || keystorePW == "")
      throw new IllegalArgumentException(
          "keyStoreFilename cannot be null or empty");
    
    File keyfile = new File(keystoreFN);

    // The same file and password supply both the client key material and the trust anchors built
    // below.
    KeyStore keystore = this.createKeyStore(keyfile.toURI().toURL(), 
                                              keystorePW);
    assert (keystore != null): "createKeyStore should not return null";
    
    KeyManagerFactory kmf = KeyManagerFactory
        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // Private keys must use the same password as the keystore itself, because both are unlocked
    // with keystorePW.
    kmf.init(keystore, keystorePW != null ? keystorePW
        .toCharArray() : null);
    this.keyManagers = kmf.getKeyManagers();
    assert (this.keyManagers != null): 
      "keyManagers was not initialized properly";
    
    TrustManagerFactory tmf = TrustManagerFactory
        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(keystore);
    this.trustManagers = tmf.getTrustManagers();
    assert (this.trustManagers != null): 
      "trustManagers was not initialized properly";

    SSLContext sc = SSLContext.getInstance("TLS");
    // A null SecureRandom lets the provider choose its default randomness source.
    sc.init(this.keyManagers, this.trustManagers, null);
    this.defaultSSLSocketFactory = sc.getSocketFactory();
    assert (this.defaultSSLSocketFactory != null): 
      "Socket factory was not initialized properly";
  }
}
