/*
 * Checked exception that carries either a message or a wrapped cause.
 */
package com.solletor.securestore.bw;

public class SecureStoreException extends Exception 
{ 
  public SecureStoreException(String msg)
  { 
    super(msg); 
  } 
  
  public SecureStoreException(Exception e)
  {
    super(e);
  }
}
