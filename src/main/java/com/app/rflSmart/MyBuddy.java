/*
 * A pjsua2 Buddy that keeps its config, turns presence info into display text and forwards each
 * state change to MyApp.observer.
 */
package com.app.rflSmart;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsua_buddy_status;

class MyBuddy extends Buddy {
    public BuddyConfig cfg;
    MyBuddy(BuddyConfig bcfg)
    {
        cfg = bcfg;
    }

    /**
     * Returns "?" if getInfo throws and "" unless the subscription is active. Otherwise it returns
     * the server's text (or "Online" when that is empty), "Offline" or "Unknown".
     */
    String getStatusText()
    {
        BuddyInfo bi;
        try {
            bi = getInfo();
        } catch (Exception e) {
            return "?";
        }

        String status;

        if (bi.getSubState() == pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE) {
            if (bi.getPresStatus().getStatus() ==
                    pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE)
            {
                status = bi.getPresStatus().getStatusText();
                if (status == null || status.length() == 0)
                    status = "Online";

            } else if (bi.getPresStatus().getStatus() ==
                    pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE) {
                status = "Offline";
            } else {
                status = "Unknown";
            }
        } else {
            status = "";
        }

        return status;
    }

    @Override
    public void onBuddyState() {
        MyApp.observer.notifyBuddyState(this);
    }
}
