/*
 * Passes the SIP account's callbacks on to MyApp.observer: registration state as code, reason and
 * expiration, and each incoming call wrapped as a MyCall on this account.
 */
package com.app.rflSmart;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

class MyAccount extends Account {
    @Override
    public void onRegState(OnRegStateParam prm) {
        MyApp.observer.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        MyApp.observer.notifyIncomingCall(new MyCall(this, prm.getCallId()));
    }
}
