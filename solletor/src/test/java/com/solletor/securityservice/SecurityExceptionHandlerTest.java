/*
 * Checks the text helpers of SecurityExceptionHandler and the string form of
 * UncheckedCryptoException.
 */
package com.solletor.securityservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;

import org.junit.Test;

public class SecurityExceptionHandlerTest {

    @Test
    public void stackTraceAndHostNameAreText() {
        // The trace text carries the cause chain in the usual printed form.
        String trace = SecurityExceptionHandler.getStackTrace(new IllegalStateException("boom", new Exception("root cause")));
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(trace.contains("Caused by: java.lang.Exception: root cause"));
        // Only non-emptiness is checked, since the name depends on the machine.
        assertFalse(SecurityExceptionHandler.getHostName().isEmpty());
    }

    @Test
    public void uncheckedCryptoExceptionNamesItsRoot() {
        GeneralSecurityException root = new GeneralSecurityException("bad key");
        UncheckedCryptoException e = new UncheckedCryptoException(root);
        assertSame(root, e.getRootException());
        String text = e.toString();
        // toString gives the class, the root exception and then the root's stack trace.
        assertTrue(text.startsWith("class com.solletor.securityservice.UncheckedCryptoException! Root=java.security.GeneralSecurityException: bad key RootStackTrace=java.security.GeneralSecurityException: bad key"));
    }

    @Test
    public void mainPrintsTheDivisionByZero() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // main triggers a division by zero and prints its stack trace to System.out, which is
            // captured here and restored afterwards.
            SecurityExceptionHandler.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("java.lang.ArithmeticException: / by zero"));
    }
}
