/* Stand-in for the PJSIP pjsua2 native SIP and media stack (no SIP on the wire): it keeps what it is given. */
package org.pjsip.pjsua2;

public class CallOpParam {
    private final CallSetting opt = new CallSetting();
    private pjsip_status_code statusCode;

    public CallSetting getOpt() {
        return opt;
    }

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }
}
