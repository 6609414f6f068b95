package com.app.rflSmart;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opt.log.OmLogger;

public class CallHistoryProvider {

    private Context context;

    /*--------------------- Constructor---------------- */
    public CallHistoryProvider(Context mContext) {
        this.context = mContext;
    }

    public void gettingCallHistory(final String userName, final String userPass, final CallHistoryData historyData) {
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = Utils.serverUrl(context, MyConstants.CALL_HISTORY_NONCE + userName);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();

                String nonce = ParseRequest(response);

                String concatenatedString = nonce + userName + userPass;
                String privateKey = CreateMD5(concatenatedString);

                startGettingHistory(privateKey, nonce, userName, historyData);
                OmLogger.logger.info("TESTING " + nonce + " Response " + response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                historyData.onError(error);
                OmLogger.logger.info("Error " + error.getMessage());
            }
        });
        queue.add(stringRequest);

    }


    /**
     * Call log from time.
     *
     * @return the from time
     */
    private String fromTime() {
        String fromTime = null;

        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd%20HH:mm:ss", Locale.getDefault());

        fromTime = formatter.format(new Date(System.currentTimeMillis() - 86400000));
        OmLogger.logger.info("TESTING " + fromTime);
        return fromTime;
    }

    /**
     * Call log to time.
     *
     * @return the to time
     */
    private String toTime() {
        String toTime = null;
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd%20HH:mm:ss", Locale.getDefault());
        toTime = formatter.format(new Date());

        return toTime;
    }

    /**
     * Requests the call history and passes the result to historyData.
     *
     * @param token       hashed password sent with the request
     * @param nonce       nonce returned by the first request
     * @param username    user the history is requested for
     * @param historyData receives the response or the error
     */
    private void startGettingHistory(final String token, final String nonce, final String username, final CallHistoryData historyData) {

        RequestQueue queue = Volley.newRequestQueue(context);
        String url = Utils.serverUrl(context, MyConstants.CALL_HISTORY_LIST
                + MyConstants.FROM_TIME + fromTime() + MyConstants.TO_TIME + toTime() + MyConstants.USER + username + MyConstants.PASSWORD + token + MyConstants.NONCE + nonce + MyConstants.CURRENT_TIME + System.currentTimeMillis());
        // The password token is masked before the URL is logged
        String loggableUrl = token == null || token.isEmpty() ? url : url.replace(token, "****");
        OmLogger.logger.info("TESTING URL is : -\n" + loggableUrl);


        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                historyData.onSuccess(response);
                OmLogger.logger.info("TESTING Response is:- " + response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                historyData.onError(error);
                OmLogger.logger.info(error.getMessage());
            }
        });
        queue.add(stringRequest);

    }


    /**
     * Parse to get nonce from RequestResponse, falling back to the status value.
     *
     * @param resultString response of the first request
     * @return the nonce, else the status, else null
     */

    private String ParseRequest(String resultString) {
        String nonce = null;
        try {
            Map<String, String> resultParts = new HashMap<String, String>();
            Pattern pattern = Pattern.compile("([\\w]+)?=([\\w]+)?,?");
            Matcher matcher = pattern.matcher(resultString);
            while (matcher.find()) {
                if ("status".equals(matcher.group(1))) {
                    System.out.println("status Value :" + matcher.group(2));
                    nonce = matcher.group(2);
                }
                if ("nonce".equals(matcher.group(1))) {
                    System.out.println("nonce Value :" + matcher.group(2));
                    nonce = matcher.group(2);
                    break;
                }

            }
        } catch (Exception e) {
            System.out.println("Exception" + e);
        }
        if (nonce != null) {
            return nonce;
        } else {
            return null;
        }
    }



    /**
     * Hashes msg with MD5.
     *
     * @param msg text to hash
     * @return the digest as a lowercase hex string, or null on failure
     */
    public String CreateMD5(String msg) {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(msg.getBytes());
            byte[] bytes = md.digest();

            /*
             * Convert the digest bytes to hexadecimal format
             */
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }

            System.out.println("Digest(in hex format):: " + sb.toString());

            /* Using inbuilt functions to convert to hex */

            StringBuffer sb1 = new StringBuffer();
            for (int i = 0; i < bytes.length; ++i) {
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                if (hex.length() == 1) {
                    sb1.append('0');
                }
                sb1.append(hex);
            }
            System.out.println("Digest(in hex format):: " + sb1.toString());
            digest = sb1.toString();

        } catch (Exception e) {
            System.out.println("Exception" + e);
        }

        return digest;
    }
}
