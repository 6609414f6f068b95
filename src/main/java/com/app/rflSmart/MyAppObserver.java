/*
 * Receives SIP events; MyCall and MyBuddy forward their call and presence changes here through
 * MyApp.observer.
 */
package com.app.rflSmart;

import org.pjsip.pjsua2.pjsip_status_code;

interface MyAppObserver {
    void notifyRegState(pjsip_status_code code,
                        String reason, int expiration);
    void notifyIncomingCall(MyCall call);
    void notifyCallState(MyCall call);
    void notifyBuddyState(MyBuddy buddy);
}
