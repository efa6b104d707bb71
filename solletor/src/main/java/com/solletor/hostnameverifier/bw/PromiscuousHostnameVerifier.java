package com.solletor.hostnameverifier.bw;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * This implements the HostnameVerifier interface 
 * and provides a "dummy" implementation of the verify
 * method that returns true in all cases.
 *
 */
public class PromiscuousHostnameVerifier implements HostnameVerifier
{
  /**
   * Accepts every host name, so the certificate's host is never compared with the host in the URL.
   */
  public boolean verify(String urlHostName, SSLSession session) 
  { 
    return true; // always authenticate host  
  }
}
