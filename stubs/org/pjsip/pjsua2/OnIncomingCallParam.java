/* Stand-in for the PJSIP pjsua2 native SIP and media stack (no SIP on the wire): it keeps what it is given. */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;

    /** An incoming call from remoteUri, as the network would announce it. */
    public OnIncomingCallParam(int callId, String remoteUri) {
        this.callId = callId;
        Call.remoteUris.put(callId, remoteUri);
    }

    public int getCallId() {
        return callId;
    }
}
