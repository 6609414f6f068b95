/*
 * Static helpers for the app's UI and device code: converting dp and sp to pixels, reading device
 * identity (ID, name, SDK level, MAC address), gated logging, MD5 hex hashing, padding a password
 * to 32 characters, showing toasts and a one-button info dialog, checking the network, and
 * rewriting a server URL from preferences. Each method stands alone; the only links between them
 * are that getMACAddress logs through myLogs and infoDialog branches on androidVersion.
 */
package com.app.rflSmart;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

/**
 * The Class Common Utilities.
 */
@SuppressWarnings("deprecation")
public class Utils {

    /**
     * The Constant SHOW_LOG_TAG.
     */
    public static final boolean SHOW_LOG_TAG = true;

    /**
     * The Constant SHOW_EXCEPTION_TAG.
     */
    public static final boolean SHOW_EXCEPTION_TAG = true;

    /**
     * The Constant DB_LOG_TAG.
     */
    public static final String DB_LOG_TAG = "db";

    /**
     * Dp to px float.
     *
     * @param res the res
     * @param dp  the dp
     * @return the float
     */
    public static float dp2px(Resources res, float dp) {
        final float scale = res.getDisplayMetrics().density;
        // The added 0.5 rounds to nearest when the caller casts to int; for example, density 2.0
        // and 10.3 dp give 21.1, which truncates to 21.
        return dp * scale + 0.5f;
    }

    /**
     * Sp to px float.
     *
     * @param res the res
     * @param sp  the sp
     * @return the float
     */
    public static float sp2px(Resources res, float sp) {
        final float scale = res.getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font-size setting, and no rounding offset is added,
        // unlike dp2px.
        return sp * scale;
    }

    public static String getUniqueDeviceID(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Falls back to the build serial only when the secure setting returns null.
        if(android_id!= null)
            return android_id;

        return android.os.Build.SERIAL;
    }

    /**
     * Gets Operating System Version.
     *
     * @return Operating System Version
     */
    public static int getDeviceVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the manufacturer, only the model is shown; for
        // example, maker "abc" with model "abc X1" gives "Abc X1", and maker "abc" with model "Z9"
        // gives "Abc Z9".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static int androidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Upper-cases only the first character, and returns "" for null or empty input.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getMACAddress(Context context) {

        // From API 23 on, the address is read from the network interfaces instead of WifiManager.
        if (android.os.Build.VERSION.SDK_INT >= 23)
            return getMarshmallowMac();

        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String mac = manager.getConnectionInfo().getMacAddress();

        myLogs("", "************************MAC IS ******************\n" + mac);

        return mac;
    }

    public static String getMarshmallowMac() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, in any letter case, is used, and the method
                // returns on the first one found.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two upper-case hex digits and a colon; %X treats a byte as
                    // unsigned, so -1 becomes "FF:".
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    // Removes the trailing colon left by the loop.
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception e) {
        }
        // A fixed fallback string is returned when there is no wlan0 interface or enumerating
        // interfaces throws; a wlan0 with no hardware address returns "" instead.
        return "02:00:00:00:00:00";
    }


    /**
     * Use this function to show logs.
     *
     * @param tag  Logging Tag name
     * @param text Text to be displayed on Log
     */
    public static void myLogs(String tag, String text) {
        // Debug output is controlled by the SHOW_LOG_TAG constant rather than by the build type.
        if (Utils.SHOW_LOG_TAG) {
            Log.d(tag, text);
        }
    }

    /**
     * Displays the exceptions.
     *
     * @param tag the tag
     * @param e   the e
     */
    public static void logStackTrace(String tag, Exception e) {
        if (SHOW_EXCEPTION_TAG) {
            Log.w(tag, "Exception:", e);
        }
    }

    /**
     * The MD5 implementation.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on how the text is
            // encoded.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The mask turns the signed byte into 0..255, and the loop pads single digits; for
                // example, byte 10 gives "a" and then "0a", so a digest is always 32 hex
                // characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            myLogs("Utils", hexString.toString());
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String createPassword(String pass) {
        int passlen = pass.length();
        String padded = "";
        // Inputs shorter than 32 characters are padded with '0' and cut to exactly 32; for
        // example, "abc" becomes "abc" followed by 29 zeros.
        if (passlen < 32) {
            padded = pass + "000000000000000000000000000000000000000000000000000000";
            padded = padded.substring(0, 32);
        }
        return padded;
    }

    /**
     * Displays toast text
     *
     * @param context Current ApplicationContext
     * @param msg     to be show in Toast
     */
    public static void myToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static Dialog infoDialog(Context context, String head, String info) {

        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.c_info_dialog);
        // Before API 21, the dialog's system title divider is looked up by resource name and made
        // transparent.
        if (Utils.androidVersion() < 21) {
            View dividerView = dialog.findViewById(dialog.getContext()
                    .getResources()
                    .getIdentifier("android:id/titleDivider", null, null));
            dividerView.setBackgroundColor(context
                    .getResources().getColor(R.color.colorTransparent));
        }
        // A transparent window background lets the layout draw its own background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        TextView headView = (TextView) dialog.findViewById(R.id.head);
        TextView infoView = (TextView) dialog.findViewById(R.id.textOne);
        headView.setText(head);
        infoView.setText(info);

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setText("Ok");
        // The OK button is given a fixed size of 250×135 pixels, not dp, so its physical size
        // varies with screen density.
        cancel.setLayoutParams(new LinearLayout.LayoutParams(250, 135));

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public static boolean isNetworkConnected(Context ctx) {
        // Delegates entirely to CallUtils.isOnline.
        return CallUtils.isOnline(ctx);
    }

    /**
     * The default SharedPreferences key pref_key_server (host:port), when set, replaces the host
     * and port of a billing server URL; unset, the URL stays as given.
     */
    public static String serverUrl(Context ctx, String url) {
        String server = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_key_server", "").trim();
        return server.isEmpty() ? url : url.replaceFirst("//[^/]+", "//" + server);
    }

}
