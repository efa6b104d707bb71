package com.solletor.securestore.bw;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Reads the "securityservice" resource bundle once, in the constructor, and raises any failure as
 * SecureStoreException. A constructed object always has a key store file name, a password, a
 * command and at least one host.
 */
public class SecureStoreConfig {

  private Logger log = Logger.getLogger(SecureStoreConfig.class);
  
  //Resource Bundle names
  private static final String ssConfigFileName = "securityservice";
  private static final String SS_SERVER_N = "ssServer";
  private static final String SS_COMMAND = "ssCommand";
  private static final String VALIDATE_HOSTNAME = "validateHostname";
  private static final String SSL_KEYSTORE_FILENAME = 
                                    "sslKeyStoreFileName";
  private static final String SSL_KEYSTORE_PASSWORD = 
                                    "sslKeyStorePassword";
  private Vector<String> hosts;
  
  /**
   * Index into hosts. Only getNextHost and getFirstHost move it.
   */
  private int currHost = 0;
  private String httpsCommand;
  private boolean validateHostname = false;
  private String keystoreFilename;
  private String keystorePassword;
  
  public SecureStoreConfig() throws SecureStoreException
  {
    try
    {
      //first, attempt to load the config file and set the cert and key info
      ResourceBundle rb = loadConfigFile(ssConfigFileName);
      setKeystoreFilename(getConfigInfo(rb, SSL_KEYSTORE_FILENAME));
      setKeystorePassword(getConfigInfo(rb, SSL_KEYSTORE_PASSWORD));
      //next, set the validateHostname flag
      String validateHostname = getConfigInfo(rb, VALIDATE_HOSTNAME);
      // Only the exact lower-case text "true" turns validation on. Any other value, or a missing
      // entry, leaves it false.
      if(validateHostname!= null && validateHostname.equals("true"))
        setValidateHostname(true);
      //next, set the command
      setHTTPSCommand(getConfigInfo(rb, SS_COMMAND));
      //next, read the configured hosts into a local vector
      String host;
      // Hosts are read as ssServer1, ssServer2 and so on, stopping at the first missing or empty
      // key. For example, ssServer1, ssServer2 and ssServer4 give two hosts.
      int i = 1;
      host = getConfigInfo(rb, SS_SERVER_N + i);
      hosts = new Vector<String>();
      while(host != null)
      {
          addHost(host);
          i++;
          host = getConfigInfo(rb, SS_SERVER_N + i);
      }
      // This is thrown inside the try, so the last handler below catches it and wraps it in a new
      // SecureStoreException.
      if (hosts.size() == 0)
        throw new SecureStoreException("No valid hosts found in SecureStore config");
    }
    catch (MissingResourceException e)
    {
      log.error(e.getMessage());
      throw new SecureStoreException("Could not read securestore config file");
    }
    catch (IllegalArgumentException e)
    {
      log.error(e.getMessage());
      throw new SecureStoreException("Config file contained null values for " +
      		"either keystoreFilename, keyStorepassword or httpsCommand");
    }
    catch (Exception e)
    {
      log.error(e.getMessage());
      throw new SecureStoreException(e);
    }
  }
  
  /**
   *Loads resource bundle according to ssConfigFile 
   *
   *@return  A resource bundle containig configuration properties  
   */

  private static ResourceBundle loadConfigFile(String ssConfigFileName) 
          throws MissingResourceException
  {
    ResourceBundle rb = null;
    try
    {
        // The rethrown exception keeps the class name and key, and its message is prefixed so the
        // log names the config file.
        rb = ResourceBundle.getBundle(ssConfigFileName);
    }
    catch (MissingResourceException e)
    {
       String msg = "Error loading security service config file. "
                   + e.getMessage();
       throw new MissingResourceException(msg, e.getClassName(), e.getKey());
    }
    return rb;
  }
  
  /**
   * Retrieves data by key from a resource bundle
   *
   * @param  rb         A resource bundle  
   * @param  entryName         key for the data being read  
   * @return existing key's value
   */
  private static String getConfigInfo(ResourceBundle rb, String entryName)
  {
    String entryValue=null;
    try
    {
      // A missing key and an empty value both come back as null, so callers treat them the same
      // way.
      entryValue =  rb.getString(entryName);
      if((entryValue == null) || (entryValue.length() == 0))
        return null;
    } catch (MissingResourceException e0)
    {
      return null;
    }
    return entryValue;
  }

  //Setters//
  
	/**
	 * Internal method function which takes the input filename and Sets value 
	 * for private member variable keystoreFilename
	 *
	 * @param keystoreFilename Keystore FileName
	 * @exception IllegalArgumentException if keystoreFilename is null or empty
	 */
	private void setKeystoreFilename(String keystoreFilename) 
	          throws IllegalArgumentException
	{
	  if ( keystoreFilename == null || keystoreFilename.length() <= 0 )
	  {
	    log.warn("Tried to set keystoreFilename to null");
	    throw new IllegalArgumentException("keystoreFilename cannot be null or empty");
	  }
	  else
	  {
	    this.keystoreFilename = keystoreFilename;
	  }
	}
	
	/**
	 * Internal method function which takes the input password and Sets value 
	 * for private member variable keystorePassword 
	 *
	 * @param keystorePassword Keystore password
	 * @exception IllegalArgumentException if keystorePassword is null or empty
	 */
	private void setKeystorePassword(String keystorePassword) 
	                  throws IllegalArgumentException
	{
	  if ( keystorePassword == null || keystorePassword.length() <= 0 )
	  {
	    log.warn("Tried to set keystorePassword to null");
	    throw new IllegalArgumentException("keystorePassword cannot be null or empty");
	  }
	  else
	  {
	    this.keystorePassword = keystorePassword;
	  }
	}

	private void addHost(String host) throws IllegalArgumentException
  {
    if (host == null || host.length() <= 0)
      throw new IllegalArgumentException("host cannot be null or empty");
    hosts.add(host);
  }
	
	private void setValidateHostname(boolean validateHostname)
	{
	  this.validateHostname = validateHostname;
	}
	
	/**
   * Setter method for instance variable httpsCommand - 
   * the HTTP request the config bean will string together to call
   * 
   * @param httpsCommand The desired httpsCommand to use
   * @throws IllegalArgumentException if httpsCommand is null or empty
   */
  private void setHTTPSCommand(String httpsCommand) 
              throws IllegalArgumentException
  {
    if ( httpsCommand == null || httpsCommand.length() <= 0 )
    {
      log.warn("Tried to set httpsCommand to null");
      throw new IllegalArgumentException("command cannot be null or empty");
    }
    else
    {
      this.httpsCommand = httpsCommand;
    }
  }
  
	
  //Access current host URL and get next host URL////
  
  /**
   * Access method for the current host's URL
   * 
   * @return the current host URL
   */
  public String getCurrHost() 
  { 
    // Past the end of the list this returns null instead of throwing.
    assert (hosts.size() > 0): "Host list empty";
    if (currHost >= 0 && currHost < hosts.size())
      return hosts.get(currHost);
    return null;
  }
  
  /**
   * Increments to the next currHost in the list and returns it
   * 
   * @return the next host, if any, in the list
   */
  public String getNextHost() 
  { 
    // currHost has no upper bound, so calls after the last host keep returning null until
    // getFirstHost resets it. For example, with two hosts, getFirstHost, getNextHost and
    // getNextHost give the first host, the second host, then null.
    currHost++;
    return getCurrHost();
  }
  
  /**
   * Resets to the first host configured and returns it
   * 
   * @return the first configured host URL in the list
   */
  public String getFirstHost() 
  { 
    assert (hosts.size() > 0): "Host list empty";
    currHost = 0;
    return getCurrHost();
  }
  
  public String getKeystoreFilename() { return keystoreFilename; }
  public String getKeystorePassword() { return keystorePassword; }
  public String getHTTPSCommand() { return httpsCommand; }
  public boolean getValidateHostname() { return validateHostname; }
      
}
