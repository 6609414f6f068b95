/*
 * Reports each call state change to the observer and deletes the native call once it is
 * disconnected. On a media change, it wires every active or remote-held audio stream both ways
 * between the sound device and the call.
 */
package com.app.rflSmart;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

import opt.log.OmLogger;

class MyCall extends Call {
    public MyCall(MyAccount acc, int call_id)
    {
        super(acc, call_id);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // The observer runs before delete() so it sees the call while the native object still
        // exists.
        MyApp.observer.notifyCallState(this);

        try {
            CallInfo ci = getInfo();
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                delete();
            }
        } catch (Exception e) {}

    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            return;
        }

        CallMediaInfoVector cmiv = ci.getMedia();

        // Index i is passed to getMedia(i), so media entries and call media stay paired by
        // position.
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // Remote hold is included, so audio stays connected while the far end holds.
            if (cmi.getType()==pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus()==pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                // connect ports
                AudioMedia am = AudioMedia.typecastFromMedia(getMedia(i));
                try {
                    // Capture to call carries the microphone to the remote side, and call to
                    // playback carries remote audio to the speaker; a failure is only logged.
                    MyApp.ep.audDevManager().getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(MyApp.ep.audDevManager().getPlaybackDevMedia());
                }
                catch (Exception e) {
                    OmLogger.logger.error("Audio not connected: " + e);
                }
            }
        }
    }
}
