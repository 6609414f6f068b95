/*
 * Places outgoing SIP calls and offers small helpers for digit checks, timestamps and connectivity
 * alerts. callNumber acts only when the context is a MainActivity: it hands a PermissionClass a
 * StartCall callback. Once permission is allowed, StartCall shows a transparent dialog, waits half
 * a second on a worker thread, then runs makeCall and dismisses the dialog on the UI thread.
 * makeCall reads static state from MainActivity (stopCallMaking, account, ip, port) and, on
 * success, stores the call in MainActivity.currentCall before opening CallActivity.
 */
package com.app.rflSmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import opt.log.OmLogger;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;

public class CallUtils
{

    /**
     * Set to true when the connectivity alert finds no network; nothing in this file resets it.
     */
    public static boolean flagStopProv = false;
    public static final String NUMBER_TO_CALL_INTENT_EXTRA = "number";
    /**
     * Set to true right after makeCall succeeds; nothing in this file resets it.
     */
    public static boolean setIsFileDelete = false;

    /**
     * A context that is not a MainActivity does nothing, and any exception while building or
     * checking the permission helper is swallowed.
     */
    public static void callNumber(String number, Context context) {

        try {
            if (context instanceof MainActivity) {
                ((MainActivity) context).permissionClass = new PermissionClass(((MainActivity) context), 7, new StartCall(context, number));
                ((MainActivity) context).permissionClass.checkPermission();
            }
        }
        catch (Exception ex) {}

    }

    /**
     * Carries the context and number from callNumber until the permission result arrives; the
     * context must be an Activity because the call is posted with runOnUiThread.
     */
    private static class StartCall implements PermissionClass.PermissionCallBacks
    {
        private Context context;
        private String number;

        public StartCall(Context context, String number)
        {
            this.context = context;
            this.number = number;
        }

        @Override
        public void onPermissionAllowed()
        {
            // Shown for the short wait before the call is placed and dismissed after makeCall
            // returns, whether or not the call started.
            final Dialog dialog = new Dialog(context);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            OmLogger.logger.info("showing dialog");
            dialog.show();

            // Short delay before placing the call on the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 500 ms pause runs off the UI thread; an interrupt only cuts the wait
                        // short.
                        Thread.sleep(500);
                    }
                    catch (Exception ex) {}

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            makeCall(context, number);
                            OmLogger.logger.info("dismissing dialog");
                            dialog.dismiss();
                        }
                    });
                }
            }).start();
        }

        /**
         * On denial, no dialog is shown and no call is made.
         */
        @Override
        public void onPermissionDeny() {}

    }

    private static void makeCall(Context context, String number) {
        OmLogger.logger.info("Cdfbgdsffffffffffffffffff");

        if (MainActivity.stopCallMaking)
            return;

        // Builds the callee URI, e.g. number 1001 with ip pbx and port 5060 gives
        // sip:1001@pbx:5060.
        String calleeUri = "sip:" + number + "@" + MainActivity.ip+":"+MainActivity.port;

        // Without a registered account the method returns silently, so the caller gets no error.
        if (MainActivity.account == null) {
            return;
        } else {
            MyCall call = new MyCall(MainActivity.account, -1);
            CallOpParam prm = new CallOpParam();
            CallSetting opt = prm.getOpt();
            // One audio stream and no video make this an audio-only call.
            opt.setAudioCount(1);
            opt.setVideoCount(0);
            try {
                call.makeCall(calleeUri, prm);
                setIsFileDelete = true;
            } catch (Exception e) {
                // On failure the native call object is deleted, currentCall is left unchanged and
                // CallActivity is not started.
                call.delete();
                OmLogger.logger.error("Call failed: " + e);
                return;
            }
            MainActivity.currentCall = call;
            Intent callActivity = new Intent(context, CallActivity.class);
            callActivity.putExtra(NUMBER_TO_CALL_INTENT_EXTRA, number);
            context.startActivity(callActivity);
        }
    }

    /**
     * Returns true only if every char is a digit, so an empty string gives true and null throws;
     * Character.isDigit also accepts non-ASCII digits.
     */
    public static boolean isNumeric(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    public static String getDateTime() {
        // A new formatter is built on each call, giving local time as yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and it reports itself connected.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }
    public static void checkAndDisplayNetworkConnectivityAlert(final Context context) {
        // When online nothing happens; when offline the flag is set and an alert offers wireless
        // settings (positive) or dismissal (neutral).
        if (!isOnline(context)) {
            flagStopProv = true;
            DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            context.startActivity(i);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            dialog.dismiss();
                            break;
                    }

                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("You need a network connection to use this application. Please turn on mobile network or Wi-Fi in Settings.")
                    .setPositiveButton("Settings", dl).setNeutralButton("Work Offline", dl).setTitle(context.getResources().getString(R.string.app_name)).setIcon(R.drawable.ic_launcher).show();

        }
    }
}
