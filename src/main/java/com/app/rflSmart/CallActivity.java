/*
 * Shows one call. onCreate reads the number and direction from the intent, wires answer and
 * hang-up to MainActivity.currentCall, and starts the Music thread for an outgoing call.
 * MainActivity.notifyCallState passes each CallInfo to showCallState on the UI thread through the
 * static shown reference, so only the screen created last gets updates. When the call disconnects,
 * the screen stores a call-log row, then clears currentCall and finishes. The row's type and mm:ss
 * duration depend on whether the call was ever confirmed.
 */
package com.app.rflSmart;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import opt.log.OmLogger;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * The screen of the current call: its number and state, answer for an incoming call, hang-up.
 * An ended call is stored in the call logs.
 */
public class CallActivity extends AppCompatActivity {

    public static final String INCOMING_EXTRA = "incoming";
    public static boolean callLimitFlag;

    /**
     * The screen that showCallState updates. It is set in onCreate and cleared when the call ends,
     * so a state that arrives with no screen is dropped.
     */
    private static CallActivity shown;

    private String number;
    private boolean incoming;
    /**
     * Wall-clock time at which the call was confirmed. It stays 0 if the call never connected, and
     * 0 picks the missed or disconnected log type and a 00:00 duration.
     */
    private long connectedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        shown = this;
        number = getIntent().getStringExtra(CallUtils.NUMBER_TO_CALL_INTENT_EXTRA);
        incoming = getIntent().getBooleanExtra(INCOMING_EXTRA, false);
        ((TextView) findViewById(R.id.call_number)).setText(number);
        // Answer is offered only for an incoming call; showCallState hides it again once the call
        // is confirmed.
        findViewById(R.id.button_answer).setVisibility(incoming ? View.VISIBLE : View.GONE);
        findViewById(R.id.button_answer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CallOpParam prm = new CallOpParam();
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
                try {
                    MainActivity.currentCall.answer(prm);
                } catch (Exception e) {
                    OmLogger.logger.error("Answer failed: " + e);
                }
            }
        });
        findViewById(R.id.button_hangup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    MainActivity.currentCall.hangup(new CallOpParam());
                } catch (Exception e) {
                    OmLogger.logger.error("Hang-up failed: " + e);
                }
            }
        });
        // stopMusic is set before the Music thread starts, and showCallState clears it when the
        // call is confirmed or ends.
        if (!incoming) {
            callLimitFlag = true;
            MainActivity.stopMusic = true;
            new Thread(new Music()).start();
        }
        // The call may already have moved on before this screen existed, so its current state is
        // shown at once; a failing getInfo is only logged.
        if (MainActivity.currentCall != null)
            try {
                showCallState(MainActivity.currentCall.getInfo());
            } catch (Exception e) {
                OmLogger.logger.error("No call state: " + e);
            }
    }

    /** Shows the call's state; a confirmed call stops the ringback, an ended one is stored. */
    static void showCallState(CallInfo info) {
        CallActivity activity = shown;
        if (activity == null)
            return;
        ((TextView) activity.findViewById(R.id.call_state)).setText(info.getStateText());
        if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            MainActivity.stopMusic = false;
            activity.connectedAt = System.currentTimeMillis();
            activity.findViewById(R.id.button_answer).setVisibility(View.GONE);
        } else if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            MainActivity.stopMusic = false;
            activity.storeCall();
            MainActivity.currentCall = null;
            // Clearing shown before finish makes later state updates return early instead of
            // touching a finished screen.
            shown = null;
            activity.finish();
        }
    }

    private void storeCall() {
        // Example: a call confirmed at 1,000,000 ms and ended at 1,125,500 ms gives 125 seconds,
        // stored below as 02:05.
        long seconds = connectedAt == 0 ? 0 : (System.currentTimeMillis() - connectedAt) / 1000;
        // An incoming call that was never confirmed is logged as missed; an outgoing one that was
        // never confirmed is logged as disconnected.
        int type;
        if (incoming)
            type = connectedAt == 0 ? DialerContract.CALL_TYPE_MISSED : DialerContract.CALL_TYPE_INCOMING;
        else
            type = connectedAt == 0 ? DialerContract.CALL_TYPE_DISCONNECTED : DialerContract.CALL_TYPE_OUTGOING;
        storeCallLog(this, number, String.format("%02d:%02d", seconds / 60, seconds % 60), type);
    }

    /** Stores a missed call from number. */
    public static void updateMissedCall(String number) {
        // Uses MainActivity's application context because no call screen need exist; the duration
        // is left empty.
        storeCallLog(MainActivity.conProv, number, "", DialerContract.CALL_TYPE_MISSED);
    }

    private static void storeCallLog(Context context, String number, String duration, int type) {
        DialerDbHelper helper = new DialerDbHelper(context);
        try {
            // The new _id is computed in the same statement as one past the largest existing _id,
            // or 1 for an empty table. The other values go in as bound arguments.
            helper.getWritableDatabase().execSQL("INSERT INTO " + DialerContract.CallLogs.TABLE_NAME
                    + " (_id, number, duration, date_time, call_type) VALUES ((SELECT IFNULL(MAX(_id), 0) + 1 FROM "
                    + DialerContract.CallLogs.TABLE_NAME + "), ?, ?, ?, ?)",
                    new Object[]{number, duration, CallUtils.getDateTime(), type});
        } catch (Exception e) {
            // date_time is the key: a second log within the same second is not stored
            OmLogger.logger.error("Call log not stored: " + e);
        }
        // Runs after both success and a logged failure, since the catch does not rethrow.
        helper.close();
    }
}
