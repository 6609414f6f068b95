/*
 * Sets up the SIP endpoint at most once per process. init always records the observer first, but
 * it builds, configures, binds a UDP transport and starts the endpoint only while ep is still
 * null, so a repeated init just redirects the callbacks.
 */
package com.app.rflSmart;

import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/** Holds the SIP stack's endpoint and the observer that its callbacks report to. */
class MyApp {
    static Endpoint ep;
    static MyAppObserver observer;

    static void init(MyAppObserver appObserver) throws Exception {
        observer = appObserver;
        if (ep != null)
            return;
        ep = new Endpoint();
        // pjsua2 needs libCreate, libInit, transport creation and libStart in this order.
        ep.libCreate();
        EpConfig epConfig = new EpConfig();
        epConfig.getLogConfig().setWriter(new MyLogWriter());
        epConfig.getLogConfig().setLevel(4);
        ep.libInit(epConfig);
        TransportConfig sipTpConfig = new TransportConfig();
        sipTpConfig.setPort(MainActivity.getPort(5060, 5160));
        ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
        ep.libStart();
    }
}
