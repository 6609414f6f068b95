/*
 * While MainActivity.stopMusic stays true and SettingsTunnel.playRBT returns 1, plays a ringback
 * tone on the voice-call stream, in two 500 ms bursts per cycle.
 */
package com.app.rflSmart;

import android.media.AudioManager;
import android.media.ToneGenerator;

import opt.log.OmLogger;

import org.pjsip.pjsua2.SettingsTunnel;

class Music implements Runnable {
    ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,100);
    public Music()
    {

    }

    @Override
    public void run() {
        try {
        while (MainActivity.stopMusic) {
                int playTone = SettingsTunnel.playRBT();
                OmLogger.logger.info("Value is " + playTone);
                if (playTone != 1)
                    break;
                tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                // The bursts start at 0 ms and 500 ms, and the next cycle begins at 2000 ms; an
                // interrupt during a sleep ends playback.
                Thread.sleep(500);
                tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                Thread.sleep(1500);
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
