/*
 * Acts as the pjsua2 log sink: it copies every native message to OmLogger and scans the text for
 * markers that trigger app actions. These include signalling the call limit to MainActivity,
 * rebuilding the tunnel and registration, recording a missed call and stopping ringback.
 */
package com.app.rflSmart;

import android.os.Message;
import android.util.Log;

import com.app.provisioning.IncomingInformation;
import com.app.provisioning.Transport_Type;

import opt.log.OmLogger;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.SettingsTunnel;

class MyLogWriter extends LogWriter {
    @Override
    public void write(LogEntry entry) {
        try {
            OmLogger.logger.info(entry.getMsg());
            // Clearing the flag first means repeated limit lines post message 17 once, until
            // CallActivity sets the flag again.
            if ((entry.getMsg().contains("STATUS_CALL_LIMIT_REACHED")) && CallActivity.callLimitFlag) {
                CallActivity.callLimitFlag = false;
                Message.obtain(MainActivity.handler_, 17).sendToTarget();
            }

            if (entry.getMsg().contains("Signal not created")) {
                OmLogger.logger.info(" RECREATE ");
                // Without provisioning info there is nothing to reapply, so no recreation is
                // attempted.
                if (Transport_Type.provInfo != null) {
                    Transport_Type.provInfo.setSettingsAgain(Transport_Type.provInfo);
                    SettingsTunnel.createSignalTunnelAgain();
                    MainActivity.getRegistered();
                }

            }
            if(entry.getMsg().contains("Adding Missed Call Number"))
            {
                OmLogger.logger.info("Call is busy ");
                String missedNo = SettingsTunnel.getUserName();
                OmLogger.logger.info("Call is busyyyyyyyyy "+missedNo);
                CallActivity.updateMissedCall(missedNo);
            }
            // Setting stopMusic false ends Music's ringback loop at its next check, except when
            // isBsEnabled is set.
            if(entry.getMsg().contains("Audio channel update") && !(IncomingInformation.isBsEnabled))
            {
                MainActivity.stopMusic = false;
            }

        }catch (Exception e)
        {
            // Exceptions from any handler are logged here so they never leave write.
            OmLogger.logger.error("exception in Log"+ Log.getStackTraceString(e));
           }
    }
}
