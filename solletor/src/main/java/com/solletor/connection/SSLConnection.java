/*
 * Builds TLS sockets from a JKS keystore. init loads the keystore into an SSLContext whose key and
 * trust managers both come from that one store, then takes a server socket factory and a client
 * socket factory from it. createSSLServerSocket and createSSLSocket need those factories, so init
 * or the factory setters must run first; otherwise they throw GeneralSecurityException. The
 * no-argument init reads the file name and password given to setKeyStoreFileName and
 * setKeyStorePassword. A set of authorized clients is held and exposed through its accessors.
 */
package com.solletor.connection;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSLConnection   {

    private static final Log log = LogFactory.getLog(SSLConnection.class);
	private SSLServerSocketFactory sslServerSocketFactory = null; 
	private SSLSocketFactory sslSocketFactory = null;
	/**
	 * Holds the context from the last init or setSSLContext; the factory setters can replace
	 * either factory without touching this field.
	 */
	private SSLContext SSLCtx = null;
	private String keyStoreFileName;
	private String keyStorePassword;	
	/**
	 * Starts empty; setAuthorizedClients keeps the passed set by reference, so later changes made
	 * by the caller show up here.
	 */
	private HashSet authorizedClients = new HashSet();
	
	/**
	 * These three texts are joined into the single error line logged when server socket creation
	 * fails.
	 */
	private static String create_sslserversocket_failed = "Unable to create ssl serversocket";
	private static String verify_ip_port_info = "Please ensure the port and ip is not being used by any other application";
	private static String restart_securestore_server = "Restart the securestore server";
	
	/**
	 * Needs setKeyStoreFileName and setKeyStorePassword first; a null name or password throws
	 * before any file is opened.
	 */
	public void init() throws IOException, GeneralSecurityException {
		if(keyStoreFileName == null || keyStoreFileName.length() < 0 ) {
			throw new GeneralSecurityException("Invalid value for keyStoreFile, " +
					"please set a valid value");
		}
		if(keyStorePassword == null  || keyStorePassword.length() < 0) {
			throw new GeneralSecurityException("Invalid value for keyStorePassword, " +
					"please pass set a valid value");
		}
		
		
		// The context must exist before the factories, since both are taken from it; if loading
		// throws here, all three fields keep their earlier values.
		this.SSLCtx = createSSLContext(this.keyStoreFileName,this.keyStorePassword);
		this.sslServerSocketFactory = createSSLServerSocketFactory(this.SSLCtx);
		this.sslSocketFactory = createSSLSocketFactory(this.SSLCtx);
		return ;
	}
	

	/**
	 * Works like init() but uses the arguments and does not store them in the fields, so a later
	 * no-argument init still uses the setter values.
	 */
	public void init(String keyStoreFileName,String keyStorePassword) throws IOException, GeneralSecurityException{	
		
		if(keyStoreFileName == null || keyStoreFileName.length() < 0 ) {
			throw new GeneralSecurityException("Invalid value for keyStoreFile, " +
					"please pass in valid value");
		}
		if(keyStorePassword == null  || keyStorePassword.length() < 0) {
			throw new GeneralSecurityException("Invalid value for keyStorePassword, " +
					"please pass in valid value");
		}
		
		
		this.SSLCtx = createSSLContext(keyStoreFileName,keyStorePassword);
		this.sslServerSocketFactory = createSSLServerSocketFactory(this.SSLCtx);
		this.sslSocketFactory = createSSLSocketFactory(this.SSLCtx);
		return ;
		
	}		

	/**
	 * Returns the context's server socket factory; a null context throws instead of returning
	 * null.
	 */
	public SSLServerSocketFactory createSSLServerSocketFactory(SSLContext sslCtx) throws IOException, GeneralSecurityException  {

		SSLServerSocketFactory sslSSFactory = null;
		if(sslCtx != null ) {
			sslSSFactory = sslCtx.getServerSocketFactory();
		}
		else {
			throw new GeneralSecurityException("Invalid value for SSLContext, " +
					"please pass in valid value ");
		}
		return sslSSFactory;
	}	

	public SSLSocketFactory createSSLSocketFactory(SSLContext sslCtx) throws IOException, GeneralSecurityException {

		SSLSocketFactory sslSFactory = null;
		if(sslCtx != null ) {
			sslSFactory = sslCtx.getSocketFactory();
		}
		else {
			throw new GeneralSecurityException("Invalid value for SSLContext, " +
					"please pass in valid value ");
		}
		return sslSFactory;
	}
	
	/**
	 * Uses one JKS store twice: for this side's own key via the KeyManagerFactory and for trusted
	 * peer certificates via the TrustManagerFactory. Both use the SunX509 algorithm. Passing null
	 * as the SecureRandom makes the context use its default source.
	 */
	public SSLContext createSSLContext(String ksFile, String ksPassword) throws IOException, GeneralSecurityException  {
	
		FileInputStream fi = new FileInputStream(ksFile);
	
		KeyStore ks = KeyStore.getInstance("JKS");
		
		// The same password checks the store on load and unlocks the private keys at kmf.init, so
		// the keys must share the store password.
		ks.load(fi, ksPassword.toCharArray());
		fi.close();
		
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		
		kmf.init(ks, ksPassword.toCharArray());
		
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		
		tmf.init(ks);
		
		SSLContext sslContext = SSLContext.getInstance("TLS");
		
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(),null);
		return sslContext;
	}
	
	/**
	 * Binds the port on all local interfaces with the default backlog; port 0 lets the system pick
	 * a free port.
	 */
	public SSLServerSocket createSSLServerSocket(int port) throws IOException, GeneralSecurityException  {
		SSLServerSocket sslServerSocket = null;
		String exceptionMessage="";

		if(sslServerSocketFactory == null) {
			throw new GeneralSecurityException("Invalid value for SSLServerSocketFactory, " +
					"please call init before using this method");
		}
		
		
		// This lookup only feeds the debug lines. An unresolvable local host name throws
		// UnknownHostException, an IOException, before any socket is made.
		InetAddress ia = InetAddress.getLocalHost();
		log.debug("Server Host Address : " + ia.getHostAddress()  + " " +ia.getHostName());
		log.debug("server port " + port);
		
		try {	
		    log.info("sslserversocket is being created on port : " + port);
			sslServerSocket = (SSLServerSocket)
				sslServerSocketFactory.createServerSocket(port) ;

			if(sslServerSocket != null) {
				log.debug("sslserversocket created on port : " + port);
				
			}
		}
		catch(Exception ex) {
			exceptionMessage = ex.getMessage();
		}
		
		// Null here means creation failed: the advice text is logged and the captured message is
		// thrown.
		if(sslServerSocket == null) {
		    String errMsg = create_sslserversocket_failed + "," +verify_ip_port_info + " and " + restart_securestore_server;
		    log.error(errMsg);
			throw  new GeneralSecurityException(exceptionMessage);	
		}
		return sslServerSocket;


	}
	
	/**
	 * Opens the TCP connection to host:port at once; IOException from the connect passes to the
	 * caller.
	 */
	public SSLSocket createSSLSocket(String host, int port) throws IOException, GeneralSecurityException  {
		SSLSocket sslSocket = null; 
		if(host != null && host.length() >= 0 ) {
			if(sslSocketFactory == null) {
				throw new GeneralSecurityException("Invalid value for SSLSocketFactory, " +
						"please call init before using this method");
			}
			sslSocket =(SSLSocket)
				sslSocketFactory.createSocket(host,port);
			if(sslSocket != null){
				log.debug("socket created successfully");
			}

			return sslSocket;
		}
			// Reached only when host is null.
			throw new GeneralSecurityException("Inavlid value for host, " +
					"please pass in a valid value");
			
	}
	
	/**
	 * A null argument is replaced by a new empty set, so getAuthorizedClients never returns null.
	 */
	public void setAuthorizedClients(HashSet ipAddresses) {
		if(ipAddresses == null ) {
			this.authorizedClients = new HashSet();
		}
		else {
			this.authorizedClients = ipAddresses;
		}

	}

	public HashSet getAuthorizedClients() {
		return this.authorizedClients;
	}
	
	public void setKeyStoreFileName(String keyStoreFileName) {
		this.keyStoreFileName = keyStoreFileName;
	}
	
	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}	
	
	public void setSSLContext(SSLContext sslCtx) {
		this.SSLCtx = sslCtx; 
	}
	
	public void setSSLServerSocketFactory(SSLServerSocketFactory sslSSFactory) {
		this.sslServerSocketFactory = sslSSFactory;
	}
	
	public void setSSLSocketFactory(SSLSocketFactory sslSFactory) {
		this.sslSocketFactory = sslSFactory;
	}

	public SSLContext getSSLContext() {
		return this.SSLCtx;
	}

	public SSLServerSocketFactory getSSLServerSocketFactory() {
		return this.sslServerSocketFactory;
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return this.sslSocketFactory;
	}

}
