package com.solletor.securityservice;

/**
 * Wraps cryptography-related exceptions in a way that allows it to be thrown
 * without having it included in the signature of a given method.
 *
 */
public class UncheckedCryptoException extends RuntimeException {

    /**
     * Convenience constructor that allows for instantiation
     * and throwing of this type of exception in a single step.
     * @param root Root Exception.
     */

    public UncheckedCryptoException(Exception root) {
        // The checked exception is kept as the cause, so getCause and getRootException return the
        // same object.
        super(root);
    }

    /**
     * Returns the root checked exception.
     * @return Root checked exception.
     */

    public Throwable getRootException() {
        return super.getCause();
    }

    /**
     * Returns the string representation of this type of exception.
     * @return The string representation of this type of exception.
     */

    @Override
    public String toString() {
        // The cause and its stack trace text are added to the output, so logging this exception
        // alone still shows where the root failure occurred.
        return this.getClass().toString() + "! Root=" + super.getCause() + " RootStackTrace=" + SecurityExceptionHandler.getStackTrace(super.getCause());
    }
}
