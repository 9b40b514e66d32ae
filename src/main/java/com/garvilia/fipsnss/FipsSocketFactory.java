/*
 * Supplies TLS sockets by forwarding every socket-creation and cipher-suite call to an
 * SSLSocketFactory taken from a TLSv1 SSLContext. Each public method first calls init, which
 * builds that delegate on the first call and caches it in the instance, and then passes its
 * arguments through unchanged. getDefault hands out a new instance on every call, so the cached
 * delegate is per instance and not shared.
 */
package com.garvilia.fipsnss;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Class that provides better socket initialization.
 * 
 */
public class FipsSocketFactory extends SSLSocketFactory {

	private static final Logger log = Logger.getLogger(FipsSocketFactory.class);

	/**
	 * Cached delegate. It is null until init succeeds and stays null after a failed init, so the
	 * next call tries again.
	 */
	private SSLSocketFactory socketFactory = null;

	/**
	 * Set the FIPS protocol
	 */
	private static final String PROTOCOL_TLS = "TLSv1";

	
	private SSLSocketFactory init(){
		log.info("Init method on FipsSocketFactory");
		if(socketFactory != null){
			return socketFactory;
		}
	
		try{
			SSLContext sc = SSLContext.getInstance(PROTOCOL_TLS);
			// Null key and trust managers make SSLContext use the platform defaults. If seeding
			// with a new SecureRandom throws, init is retried with a null random, which uses the
			// default source.
			try {
				sc.init(null, null, new SecureRandom());
			} catch (Exception e) {
				sc.init(null, null, null);			
			}

			//Create an ssl socket factory
			socketFactory = sc.getSocketFactory();
		} catch(Exception e){
			// Failures are only logged, and init then returns the still-null field to the
			// delegating method.
			log.error("Exception creating socket factory: " + e.getMessage(), e);
		}

		return socketFactory;
	}

	public static SocketFactory getDefault() { 
		return new FipsSocketFactory(); 
	}

	@Override
	public Socket createSocket() throws IOException	{
		return init().createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return init().createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddr, 
			int localPort) throws IOException, UnknownHostException {
		return init().createSocket(host, port, localAddr, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException 
	{
		return init().createSocket(address, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, 
			InetAddress localAddr, int localPort) throws IOException {
		return init().createSocket(address, port, localAddr, localPort);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return init().getDefaultCipherSuites();				
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return init().getSupportedCipherSuites();			
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, 
			boolean autoClose) throws IOException {
		return init().createSocket(socket, host, port, autoClose);
	}

}
