/*
 * Sends a form-encoded POST with a session cookie to a server URL off the main thread and hands
 * the response text back through a callback. executeTask checks connectivity first; without a
 * network it calls the callback at once with the error flag true and a null result. Otherwise
 * onPreExecute resets the flag and shows the optional progress dialog. doInBackground then runs
 * httpConnection and sets the flag on any exception. Finally onPostExecute, on the UI thread,
 * dismisses the dialog and passes the flag and the result to the callback.
 */
package com.app.rflSmart;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.json.JSONException;

public class HTTPCookieTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "HTTPCookieTask";
    final HttpPostCookieCallback mCallback;
    Context context;
    ProgressDialog progressDialog;
    String otp, sessionID;

    /**
     * Written in doInBackground and read in onPostExecute, so the callback can tell a failed
     * request (true, null) from a completed one.
     */
    boolean networkErrorFlag = false;

    /**
     * Private, so instances come only from executeTask; otp becomes the whole POST body and
     * sessionID the cookie value.
     */
    private HTTPCookieTask(Context context, HttpPostCookieCallback callback, ProgressDialog progressDialog, String otp, String sessionID) {
        this.context = context;
        this.mCallback = callback;
        this.progressDialog = progressDialog;
        this.otp = otp;
        this.sessionID = sessionID;

    }

    public static void executeTask(Context context, final HttpPostCookieCallback callback, ProgressDialog progressDialog, String otp, String sessionID, String server_url) {
        if (Utils.isNetworkConnected(context)) {
            Log.e(TAG, "url :" + server_url);
            HTTPCookieTask task = new HTTPCookieTask(context, callback, progressDialog, otp, sessionID);
            Log.e(TAG, "ci_session : [hidden]");

            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, server_url);
        } else {
            // Show a dialog to inform the user the network connection isn't available.
            if (progressDialog != null)
                Utils.infoDialog(context, "Alert", "Internet not Available.");
            // A null progressDialog also suppresses the alert dialog, so the caller learns of the
            // missing network only through this callback.
            callback.onPostExecute(true, null);
        }
    }

    @Override
    protected void onPreExecute() {

        Utils.myLogs(TAG, "onPreExecute");
        // Cleared here so a task never starts out reporting an error.
        networkErrorFlag = false;

        if (progressDialog != null) {
            Utils.myLogs(TAG, "showing progress dialog");
            progressDialog.show();
        }
        super.onPreExecute();
        Utils.myLogs(TAG, "after PreExecute super");
    }

    @Override
    protected String doInBackground(String... urls) {
        String result = null;
        Utils.myLogs(TAG, "doInBackground");
        try {
            // urls[0] is the server_url given to executeTask; any further arguments are ignored.
            result = httpConnection(context, urls[0], otp, sessionID);
        } catch (Exception e)  {
            Utils.logStackTrace(TAG, e);
            // HttpURLConnection throws IOException from getInputStream on an error status, so HTTP
            // failures land here too and produce a null result.
            networkErrorFlag = true;
        }
        return result;
    }

    // onPostExecute displays the results of the AsyncTask.
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Utils.myLogs(TAG, "onPostExecute:" + result);

        if (progressDialog != null) {
            Utils.myLogs(TAG, "cancel progress dialog");
            progressDialog.cancel();
        }
        mCallback.onPostExecute(networkErrorFlag, result);
    }

    /**
     * Opens the connection, writes postDataParams as the UTF-8 body, sends the session as a
     * JSESSIONID cookie and returns the response lines concatenated.
     */
    public static String httpConnection(Context context, String uriaddress, String postDataParams, String sessionId)
            throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException, JSONException {
        URL url = new URL(uriaddress);
        HttpURLConnection con;
        con = (HttpURLConnection) url.openConnection();
        // Each limit is 60 seconds, one for connecting and one for each read.
        con.setReadTimeout(60000);
        con.setConnectTimeout(60000);
        con.setDoInput(true);

        String urlParameters = postDataParams;
        Utils.myLogs(TAG, "urlParameters  :  [hidden]");
        // Below KITKAT the body stays empty and Content-Length becomes 0; from KITKAT on, "a=é"
        // encodes to 4 bytes.
        byte[] postData = new byte[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            postData = urlParameters.getBytes(StandardCharsets.UTF_8);


        int postDataLength = postData.length;

        String ci_session = "JSESSIONID=" + sessionId;

        Utils.myLogs(TAG, "*****************SESS ID***********************");
        Utils.myLogs(TAG,"SessId : [hidden]");

        con.setDoOutput(true);

        // Redirects are not followed, so a 3xx response's body is returned as the result.
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("charset", "utf-8");
        // The header uses the byte count, not the character count, because multibyte characters
        // would make them differ.
        con.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        con.setUseCaches(false);

        con.setRequestProperty("Cookie", ci_session);

        // getOutputStream already starts the request, so the later connect() has no further
        // effect.
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.write(postData);
        wr.flush();
        wr.close();
        con.connect();
        InputStream in = con.getInputStream();
        String result = null;
        if (in != null) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            String line;
            result = "";
            // readLine drops line terminators, so a body "a\nb" comes back as "ab".
            while ((line = r.readLine()) != null) {
                result += line;
            }
            in.close();
        }
        return result;
    }

    /**
     * The dialog is not cancelable, so it stays up until onPostExecute cancels it.
     */
    public static ProgressDialog createProgressBarDefault(Context mContext) {
        ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Alert");
        progressDialog.setCancelable(false);
        return progressDialog;

    }

    public interface HttpPostCookieCallback {
        void onPostExecute(boolean networkErrorFlag, String result);
    }

}
