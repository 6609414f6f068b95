/* Stand-in for the PJSIP pjsua2 native SIP and media stack (no SIP on the wire): it keeps what it is given. */
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private final pjmedia_type type;
    private final pjsua_call_media_status status;

    public CallMediaInfo(pjmedia_type type, pjsua_call_media_status status) {
        this.type = type;
        this.status = status;
    }

    public pjmedia_type getType() {
        return type;
    }

    public pjsua_call_media_status getStatus() {
        return status;
    }
}
