/* Stand-in for the PJSIP pjsua2 native SIP and media stack (no SIP on the wire): it keeps what it is given. */
package org.pjsip.pjsua2;

public class Account {
    private AccountConfig config;

    /** Registers with the registrar the config names; the stand-in reports the registration at once. */
    public void create(AccountConfig config) throws Exception {
        this.config = config;
        if (!config.getRegConfig().getRegistrarUri().isEmpty())
            onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK", 300));
    }

    public void modify(AccountConfig config) throws Exception {
        create(config);
    }

    public AccountConfig getConfig() {
        return config;
    }

    public void onRegState(OnRegStateParam prm) {}

    public void onIncomingCall(OnIncomingCallParam prm) {}
}
