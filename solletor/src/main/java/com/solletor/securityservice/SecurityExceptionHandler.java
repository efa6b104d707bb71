package com.solletor.securityservice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The exception handler implements generic behaviour for exceptions. 
 */
public class SecurityExceptionHandler {

    /**
     * Only static helpers; no instances.
     */
    private SecurityExceptionHandler() {}

    /**
     * Returns a string with an exception's stack trace. If the exception contains a nested
     * exception, the nested one's stack trace is also returned. 
     * 
     * @param e
     * @return Exception Stack trace
     */
    public static String getStackTrace(Throwable e) {
        // Captures the trace in memory; printStackTrace also prints each nested cause.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(output));
        return output.toString();
    }
    
    /**
     * Returns the name of the host server.
     * 
     * @return hostName
     */
    public static String getHostName() {
    
        String computerName;
        
        try {
            InetAddress addr = InetAddress.getLocalHost();
            computerName = addr.getHostName();
        } catch (UnknownHostException exception){
            // Fixed text on lookup failure, so callers get a name instead of an exception.
            computerName = "Unknown Computer Host Name";
        }
        
        return computerName;
        
    }

    public static void main(String[] args) {
        try {
            int num;
            int x =0;
            // Division by zero throws ArithmeticException, whose trace the catch prints.
            num = 5 / x;
            
        } catch (Exception e) {
            System.out.println(SecurityExceptionHandler.getStackTrace(e));
        }

    }
}
