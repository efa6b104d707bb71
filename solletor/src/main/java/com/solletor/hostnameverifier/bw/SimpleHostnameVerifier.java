package com.solletor.hostnameverifier.bw;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * This implements the HostnameVerifier interface
 * and provides an simply implementation of the verify method:
 * the host name that was asked for must match the
 * Common Name attribute of the peer's SSL cert.
 *
 */
public class SimpleHostnameVerifier implements HostnameVerifier
{
  /**
   * Only the first peer certificate is checked, and its CN must equal the host name, ignoring
   * case. A DN without a CN gives null, which never matches. The asserts run only when assertions
   * are enabled.
   */
  public boolean verify(String urlHostName, SSLSession session) 
  {
    assert (urlHostName != null && urlHostName.length() > 0): 
      "verify should not be called with a null or empty hostName";
    assert (session != null): 
      "verify should not be called with a null session";
    try
    {
      Certificate[] certs = session.getPeerCertificates();
      if ( certs == null || certs.length == 0)
        return false;
      String dn = ((X509Certificate) certs[0]).getSubjectDN().getName();
      String CN = getCN(dn);
      
      if (urlHostName.equalsIgnoreCase(CN))
        return true;
      
      return false;
    } 
    catch(SSLPeerUnverifiedException e)
    {
      return false; 
    }
  }
  
  /**
   * Parse the Common Name from the distinguished name (DN)
   * of the cert subject
   * 
   * @param dn the subject's distinguished name
   * @return the parsed Common Name (CN) attribute.
   */
  private String getCN(String dn)
  {
    assert(dn != null): 
      "getCN should not be called with a null dn";
    
    int i=0;
    // The first "CN=" in the string is used. The value runs to the first comma that has no
    // backslash before it, and escapes are kept: "CN=a\,b,O=c" gives "a\,b".
    i = dn.indexOf("CN=");
    if (i == -1)
      return null;
    //get the remaining DN string
    dn = dn.substring(i+3);
    char[] dncs = dn.toCharArray();
    for (i = 0; i <dncs.length; i++)
    {
      if (dncs[i] == ',' && i > 0 && dncs[i-1] != '\\')
        break;
    }
    return dn.substring(0, i);
  }
}
