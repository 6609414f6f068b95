/* Stand-in for the PJSIP pjsua2 native SIP and media stack (no SIP on the wire): it keeps what it is given. */
package org.pjsip.pjsua2;

public class BuddyInfo {
    pjsip_evsub_state subState = pjsip_evsub_state.PJSIP_EVSUB_STATE_NULL;
    final PresenceStatus presStatus = new PresenceStatus();

    public pjsip_evsub_state getSubState() {
        return subState;
    }

    public PresenceStatus getPresStatus() {
        return presStatus;
    }
}
