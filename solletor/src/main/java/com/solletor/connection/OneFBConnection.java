/*
 * Groups the SSL server socket, client socket and data streams of one connection in public fields.
 * They start null and are filled in and read directly by callers.
 */
package com.solletor.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Just a simple datastructure to hold
 * incomming outgoing connection request.
 * 
 */
public class OneFBConnection {
    private static final Log log = LogFactory.getLog(OneFBConnection.class);
	public SSLServerSocket sslSSocket = null;
	public SSLSocket sslSocket = null;
	public DataInputStream dis = null;
	public DataOutputStream dos = null;
}
