/* Stand-in for the PJSIP pjsua2 native SIP and media stack (no SIP on the wire): it keeps what it is given. */
package org.pjsip.pjsua2;

public class CallInfo {
    pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    String remoteUri = "";
    final CallMediaInfoVector media = new CallMediaInfoVector();

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        return state.name().substring("PJSIP_INV_STATE_".length());
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
