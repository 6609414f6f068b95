/* Stand-in for the PJSIP pjsua2 native SIP and media stack (no SIP on the wire): it keeps what it is given. */
package org.pjsip.pjsua2;

public enum pjsip_status_code { PJSIP_SC_TRYING, PJSIP_SC_RINGING, PJSIP_SC_OK, PJSIP_SC_BUSY_HERE, PJSIP_SC_DECLINE, PJSIP_SC_REQUEST_TIMEOUT }
