/* Stand-in for Orbot's TorService: only the SOCKS port that the app asks it for. */
package org.torproject.android.service;

import android.os.RemoteException;

public class TorService {
    /** The port of Tor's SOCKS listener; 9050 is Tor's default. */
    public static int socksPort = 9050;

    public static int getSOCKSPort() throws RemoteException {
        return socksPort;
    }
}
