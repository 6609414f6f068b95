/* Stand-in for the PJSIP pjsua2 native SIP and media stack (no SIP on the wire): it keeps what it is given. */
package org.pjsip.pjsua2;

public enum pjsip_inv_state { PJSIP_INV_STATE_NULL, PJSIP_INV_STATE_CALLING, PJSIP_INV_STATE_INCOMING, PJSIP_INV_STATE_EARLY, PJSIP_INV_STATE_CONNECTING, PJSIP_INV_STATE_CONFIRMED, PJSIP_INV_STATE_DISCONNECTED }
