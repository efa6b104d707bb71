package com.solletor.securestore.bw;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class SecureStoreClient {

  private Logger log = Logger.getLogger(SecureStoreClient.class);
  private SecureStoreConfig config = new SecureStoreConfig();
  private SecureStoreHTTPS https;
  
  public SecureStoreClient() throws SecureStoreException
  {
    try
    {
      // Any keystore failure arrives here as an IOException and is rethrown, so a client never
      // exists without a socket factory.
      https = new SecureStoreHTTPS(config.getKeystoreFilename(), 
                                      config.getKeystorePassword());
    }
    catch(IOException e)
    {
      String msg = "Couldn't read keystore file to create SecureStoreHTTPS. " 
                    + e.getMessage();
      log.error(msg);
      throw new SecureStoreException(msg);
    }
  }
  
  /**
   * Main runtime method of the client.  Sends HTTP requests to the Security 
   * Server for the given security token
   *  
   * @param ssTokenName the name of the key alias of the token to retrieve
   * @return the property string value of the security token
   * @throws SecureStoreException
   */
  public String getSecurityToken(String ssTokenName) 
          throws SecureStoreException, IllegalArgumentException
  {
    //Check to make sure the properties were loaded.
    String command = config.getHTTPSCommand();
    if (command == null || command == "" || ssTokenName == null || ssTokenName == "")
    {
      throw new IllegalArgumentException(
          "httpsCommand and ssTokenName cannot be null or empty");
    }
    
    // The current host is tried first. On failure the whole list is walked from its first entry,
    // so the current host may be tried again if it is in that list.
    String host = config.getCurrHost();
    boolean validate = config.getValidateHostname();
    assert (host != null): "SecureStore host URL should not be null";
    try
    {
      return tryReadSecurityTokenOnHost(command, ssTokenName, host, validate);
    }
    catch (SecureStoreException e)
    {
      log.warn(e.getMessage());
    }
    //in case the configured host isn't accessible
    //the host list advances after every attempt, successful or not
    for(host = config.getFirstHost(); host != null; )
    {
      try
      {
        return tryReadSecurityTokenOnHost(command, ssTokenName, host, validate);
      }
      catch (SecureStoreException e)
      {
        log.warn(e.getMessage());
      }
      finally
      {
        // This runs after both success and failure, so the list position moves on even when a
        // token is returned. The loop ends when getNextHost returns null.
        host = config.getNextHost();
      }
    }
    // This is reached only after the current host and every listed host have failed, each failure
    // having been logged as a warning.
    String msg = "Could not read security token from any known server";
    log.error(msg);
    throw new SecureStoreException(msg);
  }
  
  /**
   * Sends the command against the host and returns the security token value
   * stored on the host
   * @param httpsCommand The HTTPS command to send to the host
   * @param ssTokenName The Name of the security token to retrieve from the server
   * @param host The host name to connect to
   * @param validateHostname whether the host name is checked against the cert
   * @return The content of the response from the host 
   * @throws SecureStoreException If connecting to or authenticating with the 
   * host fails, the specified security token cannot be found on the host, or 
   * any HTTPS exceptions occur.
   * 
   */
  private String tryReadSecurityTokenOnHost(String httpsCommand, 
      String ssTokenName, String host, boolean validateHostname) 
      throws SecureStoreException
  {
    // SocketException and FileNotFoundException are subclasses of IOException, so their handlers
    // must stay ahead of the IOException one.
    try
    {
      // The token name is appended to the query string as given, without URL encoding.
      log.debug("Trying https://" + host + httpsCommand + "?" + ssTokenName);
      HTTPResponse result = https.sendHTTPSCommand(host, 
          httpsCommand + "?" + ssTokenName, validateHostname);
      
      assert result != null:"HTTPResponse Result shouldn't return null.  Should" +
                            " be initialized or throw an error.";
      
      return result.getContent();
    }
    catch(SocketException e)
    {
      String msg = "Either could not connect to or could not " +
      		"authenticate with https://" + host;
      throw new SecureStoreException(msg);
    }
    catch(FileNotFoundException e)
    {
      // HttpURLConnection.getInputStream throws FileNotFoundException when the server answers 404.
      String msg = 
       "Server returned 404 Not Found for https://" + host + 
       httpsCommand + "?" + ssTokenName;
      throw new SecureStoreException(msg);
    }
    catch(IOException e)
    {
      String msg = e.getMessage();
      throw new SecureStoreException(msg);
    }
    catch(Exception e)
    {
      String msg = "Unknown error attempting to communicate with " + host 
        + ": " + e.getMessage();
      // The stack trace is copied into the message text because the new exception is built from a
      // string and keeps no cause.
      for (StackTraceElement s : e.getStackTrace())
      {
        msg += "\n " + s.toString();
      }
      throw new SecureStoreException(msg);
    }
  }
}
