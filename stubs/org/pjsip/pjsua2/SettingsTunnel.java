/* Stand-in for SettingsTunnel, the tunnel settings of the PJSIP native library: it keeps what it is given for later reads. */
package org.pjsip.pjsua2;

public class SettingsTunnel {
    public static String duplexIpList, duplexPortList, upstreamIp, imei, device, builder, network;
    public static int duplexIdentifier, duplexCount, upstreamPort, upstreamIdentifier, signalTunnelsCreated;
    /** 1 while the native side wants the ringback played. */
    public static int ringback = 1;
    /** The number of the last caller that the native side noted. */
    public static String userName;

    public static void setProviderDuplexDetails(String ipList, int identifier, String portList, int count) {
        duplexIpList = ipList;
        duplexIdentifier = identifier;
        duplexPortList = portList;
        duplexCount = count;
    }

    public static void setUpstreamDownstreamSettings(String ip, int port, int identifier) {
        upstreamIp = ip;
        upstreamPort = port;
        upstreamIdentifier = identifier;
    }

    public static void exchangeDialerInfo(String imei, String device, String builder, String network, int a, int b) {
        SettingsTunnel.imei = imei;
        SettingsTunnel.device = device;
        SettingsTunnel.builder = builder;
        SettingsTunnel.network = network;
    }

    public static int playRBT() {
        return ringback;
    }

    public static void createSignalTunnelAgain() {
        signalTunnelsCreated++;
    }

    public static String getUserName() {
        return userName;
    }
}
