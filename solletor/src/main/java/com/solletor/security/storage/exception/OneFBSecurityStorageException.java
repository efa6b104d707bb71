package com.solletor.security.storage.exception;

/**
 *
 *
 *  Object representation of a security storage exception.
 */
public class OneFBSecurityStorageException extends Exception
{
    /**
     * Constructs a <B>OneFBSecurityStorageException</b> without a detail message.
     */
    public OneFBSecurityStorageException()
    {
    }

    /**
     * Constructs a <B>OneFBSecurityStorageException</b> with a detail message.
     * The string s can be retrieved later by the
     * {@link java.lang.Throwable#getMessage}
     * method of class <b>java.lang.Throwable</b>.
     * @param s the detail message.
     */
    public OneFBSecurityStorageException(String s)
    {
        // getMessage returns this string unchanged.
        super(s);
    }
/**
 *Constructs a <B>OneFBSecurityStorageException</b> with the specified Exception Object.
 *@param e Exception Object
*/
    public OneFBSecurityStorageException(Exception e) {
        // The given exception becomes the cause, and the detail message is taken from its
        // toString, so getMessage shows its class name and message.
        super(e);
    }

}
