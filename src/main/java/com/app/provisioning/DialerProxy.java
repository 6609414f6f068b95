/*
 * Relays a local dialer's UDP traffic to a remote proxy by opening two sockets: a loopback UDP
 * socket the dialer sends to, and an upstream connection. The constructor binds the receiver
 * socket first and then connects the sender. The sender's kind depends on the protocol number from
 * DialerProxyConfig: 3 or 7 give a TLS socket trusted against a bundled BKS key store, 6 gives a
 * TCP socket carrying a pseudo-SSL handshake, and any other value gives a plain TCP socket. The
 * streams, wrappers and interrupt flag are left in fields that DialerProxyLocalReceiverThread
 * reads from a constructed instance.
 */
package com.app.provisioning;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.util.Log;

import com.app.rflSmart.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import opt.log.OmLogger;
import opt.packet.Packet;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pseudoSsl.PseudoSslWrapUnWrap;

public class DialerProxy {
	/**
	 * Bound by createReceiverSocket; the receiver thread blocks on it waiting for datagrams from
	 * the dialer.
	 */
	DatagramSocket receiverSocket = null;
	/**
	 * Holds either an SSLSocket or a plain Socket, depending on the protocol path, so it is typed
	 * Object and cast where used.
	 */
	public Object networkSocket;
	public OutputStream dialerOutputStream = null;
	public InputStream dialerInputStream = null;
	/**
	 * Checked by the receiver thread between datagrams; once it is true, that thread's loop ends
	 * after its current receive returns.
	 */
	public boolean interruptSignal = false;
	public HttpWrapUnwrap httpWrapUnwrap = null;
	public PseudoSslWrapUnWrap sslWrapUnWrap = null;
	/**
	 * Source address and port of the latest datagram, written by the receiver thread; the port
	 * stays -1 until one arrives.
	 */
	InetAddress signalIpAddress = null;
	int signalPort = -1;
	public DialerProxyConfig dialerProxyConfig = null;

	/**
	 * Both create calls return status codes that are not checked here, so a failed connect leaves
	 * the stream fields null instead of throwing.
	 */
	public DialerProxy(DialerProxyConfig dialerProxyConfig) {
		this.dialerProxyConfig = dialerProxyConfig;
		httpWrapUnwrap = new HttpWrapUnwrap();
		createReceiverSocket();
		createSenderSocket();
	}

	public int getReceiverLocalPort() {
		// Reads the port from the bound address, which is the same value createReceiverSocket
		// returned.
		InetSocketAddress localSocketAddress = (InetSocketAddress) receiverSocket.getLocalSocketAddress();
		return localSocketAddress.getPort();
	}

	/*
	 * function: create's receiver local socket on an ephemeral loopback port
	 */
	public int createReceiverSocket() {

		try {
			receiverSocket = new DatagramSocket(0, InetAddress.getByName ("127.0.0.1"));

		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return receiverSocket.getLocalPort();

	}

	/*
	 * create's Sender Socket
	 */

	public int createSenderSocket() {
		// Protocol 3 or 7 takes the TLS path, 6 the pseudo-SSL path, and any other value a plain
		// TCP connect.
		boolean ssl = (dialerProxyConfig.getNetworkProtocol() == 3
				|| dialerProxyConfig.getNetworkProtocol() == 7);
		OmLogger.logger.info("[DIALER-PROXY] : Protocol : "+dialerProxyConfig.getNetworkProtocol());
		if (ssl) {
			
			try{
				 
			            TrustManager[] trustManagers = null;
			            // The key store is loaded only on API 17 and up; below that, trustManagers
			            // stays null and the factory keeps its default trust managers.
			            if(Build.VERSION.SDK_INT >= 17){
			           
			            TrustManagerFactory trustManagerFactory = 
			            		TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			            	      
			            	      InputStream keyStoreStream = MainActivity.conProv.getAssets().open("Dialer");
			            	     
			            	      char[] keyStorePassword = "KEYSTORE_PASSWORD".toCharArray();
			            	      char[] keyPassword = "KEYSTORE_PASSWORD".toCharArray();
			            	    // Registering Bouncy Castle makes the BKS key store type available
			            	    // for the load that follows.
			            	    Security.addProvider(new BouncyCastleProvider());
			            KeyStore keyStore = KeyStore.getInstance("BKS");
			                keyStore.load(keyStoreStream, keyStorePassword);  
			            // One key store backs both the trust managers and the key managers.
			            trustManagerFactory.init(keyStore);
			            trustManagers = trustManagerFactory.getTrustManagers();
			            KeyManagerFactory keyManagerFactory = KeyManagerFactory
			            		.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			            keyManagerFactory.init(keyStore, keyPassword);
			            SSLContext sslContext = SSLContext.getInstance("TLS");
			            sslContext.init(keyManagerFactory.getKeyManagers(),
			            		trustManagers, null);

			            }
			            // Install the trust managers backed by the bundled key store

			            SSLCertificateSocketFactory factory = 
			                      (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(10000);
			            if(Build.VERSION.SDK_INT >= 17){
			           
			            factory.setTrustManagers(trustManagers);
			            }
			            // createSocket() returns an unconnected socket, so the 10000 ms connect
			            // timeout below applies; such a socket skips the host name check, so it
			            // is made below.
			            networkSocket = factory.createSocket();
			            SSLSocket sslSocket = (SSLSocket) networkSocket;
			            sslSocket.connect(new InetSocketAddress(dialerProxyConfig.getNetworkIp(),dialerProxyConfig.getNetworkPort()), 10000);
			          sslSocket.setTcpNoDelay(true);
			          
			          // Turns on every protocol version the socket supports, not just the
			          // platform's default set.
			          sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
			          // The configured IP string serves as the host name here, and getSession runs
			          // the handshake if it has not run yet. On a mismatch the socket is closed
			          // before the exception, and the catch below then returns -1.
			          if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(dialerProxyConfig.getNetworkIp(), sslSocket.getSession())) {
			        	  sslSocket.close();
			        	  throw new SSLPeerUnverifiedException("Certificate does not match " + dialerProxyConfig.getNetworkIp());
			          }
			          dialerInputStream = sslSocket.getInputStream();
						dialerOutputStream = sslSocket.getOutputStream();
			        
			}catch(Exception ex){
				OmLogger.logger.info(Log.getStackTraceString(ex));
				return -1;
			}
			}else{
			if(dialerProxyConfig.getNetworkProtocol() == 6){
				
				// ptlsConnect writes the opening handshake bytes into this buffer, which is sent
				// once the TCP connection exists.
				Packet pseudoSslBuffer = new Packet(4096);

				String sni = Send_PseudoSsl.getSni();
				sslWrapUnWrap = new PseudoSslWrapUnWrap(false);
				
				sslWrapUnWrap.ptlsConnect(sni,pseudoSslBuffer);

				try{
					// Retry until the connection to the remote proxy succeeds
					while(true){
															
					// A failed attempt is logged and retried with a new Socket, and the loop exits
					// only on success. Each attempt is bounded by the 10 second connect timeout,
					// but the whole loop blocks for as long as the proxy is unreachable.
					try{
						networkSocket = new Socket();
						OmLogger.logger.info("[DIALER-PROXY] :"+"Connecting  Remote Sip Proxy Via PTLS  : "+dialerProxyConfig.getNetworkIp()+":"+dialerProxyConfig.getNetworkPort());
						((Socket) networkSocket).connect(new InetSocketAddress(
										InetAddress.getByName(dialerProxyConfig.getNetworkIp()),dialerProxyConfig.getNetworkPort()),10000);
						dialerInputStream = ((Socket) networkSocket).getInputStream();
						dialerOutputStream = ((Socket) networkSocket).getOutputStream();
						OmLogger.logger.info("[DIALER-PROXY] :"+"Before Sending Packet Via PTLS  : "+dialerProxyConfig.getNetworkIp()+":"+dialerProxyConfig.getNetworkPort());
						break;
						}catch(Exception ex){
							OmLogger.logger.info("[DIALER-PROXY] :"+"Connect Error in "+"PTLS");
					
					}
					}
				
				

				// Sends the buffered handshake, starting at bufferOffset, for length() bytes.
				dialerOutputStream.write(pseudoSslBuffer.buffer,pseudoSslBuffer.bufferOffset,pseudoSslBuffer.length());
				((Socket) networkSocket).setSoTimeout(10 * 1000);
				byte [] replyBuffer = new byte[4096];
				int returnType = -1;
				// Feed server replies to the handshake until unwrapping succeeds
				while(returnType < 0)
				{
					// Each read's bytes are handed to the wrapper; the loop repeats until
					// pseudoSslUnWrap returns zero or more, so a -1 result causes another read.
					int recvCount = dialerInputStream.read(replyBuffer);
					
					Packet reply = new Packet (replyBuffer,0,recvCount);
					if(sslWrapUnWrap.setPseudoSslMsg(reply) == false)
					{
						OmLogger.logger.info("[DIALER-PROXY] : "+"Setting Pseudo Msg Failed");
						return -1;
					}

					Packet unwrapped = new Packet (4096);
					
					returnType = sslWrapUnWrap.pseudoSslUnWrap(unwrapped);
					OmLogger.logger.info("[DIALER-PROXY] : "+"PseudoSslUnwrap return Value ["+returnType+"] handshake ["+sslWrapUnWrap.getHandshakeState()+"]" );
					
					// The handshake state is only logged and does not affect when the loop ends.
					switch(sslWrapUnWrap.getHandshakeState())
					{
						case SERVER_HELLO_DONE:
						{
							OmLogger.logger.info("[DIALER-PROXY] : "+"SERVER HELLO DONE");
						}
						break;
						default: {
							OmLogger.logger.error("[DIALER-PROXY] : "+"Wrong Message Type");
							break;
						}

							
					}
				
				}
				// This path returns here and so never reaches the final return 0.
				return 0;
				
				}catch(Exception ex){
					ex.printStackTrace();
					return -1;
				}
		}else{
			// Plain TCP path: the connect is bounded to 10 seconds, and only IOException is
			// caught.
			networkSocket = new Socket();
			try {
			
				((Socket) networkSocket).connect(new InetSocketAddress(
						InetAddress.getByName(dialerProxyConfig.getNetworkIp()), dialerProxyConfig.getNetworkPort()),
						10000);
				dialerInputStream = ((Socket) networkSocket).getInputStream();
				dialerOutputStream = ((Socket) networkSocket).getOutputStream();
			
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
	}
		// Reached after a successful TLS or plain TCP setup.
		return 0;

	}
}
