/*
 * Tracks the state of the Tor service from its broadcasts and shares what it learns with
 * MainActivity through static fields. onReceive installs a fresh logger, then turns each "log",
 * status or "bandwidth" intent into a Message for mStatusUpdateHandler. The handler keeps the last
 * status in torStatus and calls updateStatus when the status changes or a log line arrives.
 * updateStatus sets MainActivity.torConnected and MainActivity.torSocksPort from log text, saves
 * the port to preferences, and logs according to the current status. sendDummyProxyPacket
 * separately sets torConnected by trying a real connection through the local SOCKS port.
 */
package com.app.rflSmart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;

import opt.log.OmLogger;

import org.torproject.android.service.TorService;

/**
 * Receiver to handle the messages from {@link TorService}.
 * 
 */
public class TorReceiver extends BroadcastReceiver {

	public final String TAG = this.getClass().getName();

	/**
	 * Message codes: both "log" and status intents use STATUS_UPDATE, and bandwidth intents use
	 * MESSAGE_TRAFFIC_COUNT; only the traffic code has its own switch case, so others fall through
	 * to the default Handler behaviour.
	 */
	private static final int STATUS_UPDATE = 1;
	private static final int MESSAGE_TRAFFIC_COUNT = 2;

	/**
	 * Last status string seen; it stays null until a message carries a status, and updateStatus
	 * does nothing while it is null.
	 */
	private String torStatus = null;
	private boolean autoStartFromIntent = false;
	private  Intent lastStatusIntent;

	/**
	 * Checks Tor reachability on a background thread so the caller is never blocked by the
	 * network; the result lands in MainActivity.torConnected only after the thread finishes.
	 */
	public void sendDummyProxyPacket() {   
        new Thread() {
            @Override
            public void run() {
                int socksPort = MainActivity.torSocksPort;

                OmLogger.logger.info("[CARRIER] : Checking connection 127.0.0.1 : " + socksPort);

                InetSocketAddress sockaddr = new InetSocketAddress("127.0.0.1", socksPort);
                final Proxy proxy = new Proxy(Proxy.Type.SOCKS, sockaddr);
                
                Socket sock = new Socket(proxy);
                try { 
                	sock.setSoTimeout(5000);
                } catch (SocketException e) {
                	OmLogger.logger.info("[CARRIER] : " + Log.getStackTraceString(e));
                }
                
                String dest = "www.google.com";
                int port = 443;

                InetSocketAddress remoteAddr = new InetSocketAddress(dest, port);
                try {
                	sock = new Socket(proxy);
                    // A successful connect through the SOCKS proxy within 3000 ms counts as Tor
                    // being usable; any exception, including a timeout or an unresolvable host,
                    // sets the flag to false.
                    sock.connect(remoteAddr,3000);
                    MainActivity.torConnected=true;
                } catch (Exception e) {
               
                    OmLogger.logger.info("[CARRIER] Connect Failure");
                    MainActivity.torConnected=false;
                }
            }
        }.start();
		
	}

	/**
	 * The {@link Handler} to update {@link TorReceiver}'s status, called from
	 * the {@link BroadcastReceiver}
	 */
	private Handler mStatusUpdateHandler = new Handler() {
		// Status and log come from the Bundle and msg.obj filled in onReceive; a status-only
		// intent leaves obj null.
		public void handleMessage(Message msg) {
			String status = msg.getData().getString("status");
			String log = (String) msg.obj;

			OmLogger.logger.info("Tor Status: " + torStatus);
			OmLogger.logger.info("New Tor Status: " + status);
			OmLogger.logger.info("Log: " + log);

			// updateStatus runs when the status is new or changed, or when a log line is present;
			// for example, a repeated "ON" with no log triggers nothing, while a repeated "ON"
			// with a log line still calls it.
			if (torStatus == null && status != null) {
				torStatus = status;
				updateStatus(log);
			} else if (status != null && !torStatus.equals(status)) {
				torStatus = status;
				updateStatus(log);
			}else if(log!=null){
				updateStatus(log);
			}

			switch (msg.what) {
			case MESSAGE_TRAFFIC_COUNT:
				Bundle data = msg.getData();
				data.getLong("readTotal");
				data.getLong("writeTotal");
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Parse the Tor logs and log the relevant status information
	 *
	 * @param log the Tor log line, may be null
	 */
	private void updateStatus(String log) {
		// Log lines that arrive before any status is known are dropped here, after the handler has
		// already logged them.
		if (torStatus == null) {
			return;
		}
		if(log!=null && log.length()>0){
			OmLogger.logger.info(log);	
			// Any of these markers in a log line marks Tor as connected; getSOCKSPort is declared
			// to throw RemoteException, which is only printed.
			if (log.contains("Bootstrapped 100%") ||
				log.contains("found existing Tor process") ||
				log.contains("Tor (1)") ||
				log.contains("Ignoring start request, already started")) {
					try {
						MainActivity.torConnected = true;
						OmLogger.logger.info(TorService.getSOCKSPort()+"");
					} catch (RemoteException e) {
						e.printStackTrace();
					} 
			 }
			 
			  try{
			        if (log.contains("SOCKS_PORT"))
			        {
			        	// The port is the text after the first colon, for example
			        	// "SOCKS_PORT:1234" gives 1234; a line without a colon, or with spaces or
			        	// other text after the number, throws and is caught below, leaving the
			        	// previous port in place.
			        	String[] req = log.split(":");
			            String socksPort = req[1];
			            int socksPortInt = Integer.parseInt(socksPort);		        	
			            MainActivity.torSocksPort = socksPortInt;
			            
			            // The port is stored as its original string under "storeTorPort" so it can
			            // be read back later; commit writes synchronously.
			            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv).edit();
			            editor.putString("storeTorPort", socksPort);
	                    editor.commit();
			        }       
			  }catch (Exception e) {
				  e.printStackTrace();
			}
		  }

		// Each status only adds log output, except "ON", which also clears the first-connection
		// flag and handles the auto-start intent.
		if ("ON".equals(torStatus)) {
			if (log != null) {
				if (log.contains("NOTICE")) {
					OmLogger.logger.info("Message is NULL.");
					if(log.contains("Bootstrapped 100%")){
						OmLogger.logger.info("Finally BootStrap Done.");
					}
				}
			} else {
				OmLogger.logger.info("status_activated");
			}
			
		// Clears "connect_first_time" the first time an "ON" status is processed, so later runs
		// see false.
		if(MainActivity.mPrefs.getBoolean("connect_first_time",true)==true){					
		    	SharedPreferences.Editor edit = MainActivity.mPrefs.edit();
				edit.putBoolean("connect_first_time", false);
				edit.commit();
				OmLogger.logger.info("Connect First Time.");
		}
		
			// The flag is reset before use, so the status is copied into the stored intent only
			// once per time it is set.
			if (autoStartFromIntent) {
				autoStartFromIntent = false;
				lastStatusIntent
						.putExtra("org.torproject.android.intent.extra.STATUS", torStatus);
				OmLogger.logger.info("autoStartFromIntent finish");
			}
			
		} else if ("STARTING".equals(torStatus)) {
			if (log != null) {
				if (log.contains("Bootstrapped")) {
					OmLogger.logger.info(log);
				}
			} else {
				OmLogger.logger.info("Orbot Starting");
			}
			
		
		} else if ("STOPPING".equals(torStatus)) {
			if (log != null && log.contains("NOTICE")) {
				OmLogger.logger.info(log);
			}
		} else if ("OFF".equals(torStatus)) {
			if (log != null) {
				OmLogger.logger.info(log);	
			} else {
				OmLogger.logger.info("Orbot Starting");
			}
		
		}

	}

	/**
	 * Handle incoming {@link Intent}s from {@link TorService}
	 */
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		// Each broadcast creates and starts a new MyLogger and installs it in OmLogger, so logging
		// uses the level taken from MainActivity at receive time.
		MyLogger myLogger = new MyLogger();
		OmLogger.setLogger(myLogger);
		OmLogger.setLogLevel(MainActivity.LogLevel_2);
		myLogger.start();
		
		myLogger.info("Intent Action: " + action);

		if (action == null)
			return;

		if (action.equals("log")) {

			// Handling is moved to mStatusUpdateHandler, so status parsing runs later on the
			// handler's looper rather than inside onReceive.
			Message msg = mStatusUpdateHandler.obtainMessage(STATUS_UPDATE);
			msg.obj = intent.getStringExtra("log");
			msg.getData().putString(
					"status",
					intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));
			mStatusUpdateHandler.sendMessage(msg);
		} else if (action.equals("org.torproject.android.intent.action.STATUS")) {
			
			// Keeps the latest status intent so the "ON" branch of updateStatus can add the status
			// extra to it.
			lastStatusIntent = intent;
			
			Message msg = mStatusUpdateHandler.obtainMessage(STATUS_UPDATE);
			msg.getData().putString(
					"status",
					intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));
			mStatusUpdateHandler.sendMessage(msg);
		} else if (action.equals("bandwidth")) {
			// Missing extras default to 0; the status string is passed along too, so a bandwidth
			// broadcast can also update torStatus.
			long upload = intent.getLongExtra("up", 0);
			long download = intent.getLongExtra("down", 0);
			long written = intent.getLongExtra("written", 0);
			long read = intent.getLongExtra("read", 0);
			
			Message msg = mStatusUpdateHandler
					.obtainMessage(MESSAGE_TRAFFIC_COUNT);
			msg.getData().putLong("download", download);
			msg.getData().putLong("upload", upload);
			msg.getData().putLong("readTotal", read);
			msg.getData().putLong("writeTotal", written);
			msg.getData().putString(
					"status",
					intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));

			mStatusUpdateHandler.sendMessage(msg);
		}
	}
		
}
