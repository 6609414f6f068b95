/*
 * Looks up a call rate for a dialed number over HTTP. executeTask starts the task on the
 * thread-pool executor only when a network is present; otherwise it calls the callback at once
 * with the error flag. onPreExecute builds the base URL from the stored username on the UI thread.
 * doInBackground appends the encoded number and reads the whole body. onPostExecute passes the
 * error flag and the body to the callback.
 */
package com.app.rflSmart;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CheckRatesHTTPTask extends AsyncTask<String, Void, String>{
	private static final String TAG = "CheckRatesHTTPTask";
	private Context context;

	private String urlString = null;
	/**
	 * Cleared in onPreExecute and set in doInBackground on any failure; it is read in
	 * onPostExecute.
	 */
	boolean networkErrorFlag = false;

	GetRateCallback mCallback;

	public CheckRatesHTTPTask(Context context,
								GetRateCallback callback){
		this.context = context;
		mCallback = callback;
	}

	/**
	 * result is true when the request failed, in which case response is null.
	 */
	public interface GetRateCallback {
		void onPostExecute(boolean result, String response);
	}

	/**
	 * When there is no network, no task starts and the callback gets the error flag at once.
	 */
	public static void executeTask(Context context,
									GetRateCallback callback,
									String number){
		if (Utils.isNetworkConnected(context)) {
			Utils.myLogs(TAG, "numberPrefix:" + number);
			new CheckRatesHTTPTask(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, number);
		} else
			callback.onPostExecute(true, null);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Utils.myLogs(TAG, "onPreExecute");

		networkErrorFlag = false;

		String username = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("pref_key_username", "").trim();

		// The username is URI-encoded and dialedNumber is left empty here so doInBackground can
		// append the number.
		urlString = Utils.serverUrl(context, "http://rates.example:84/welcome_ovhAPI/api/clientRate.jsp?username="+Uri.encode(username)+"&dialedNumber=");

		Utils.myLogs(TAG, urlString);

	}

	@Override
	protected String doInBackground(String... params) {
		Utils.myLogs(TAG, "doInBackground");
		String responseString = null;
		try {
			String encodedNumber = URLEncoder.encode(params[0], "utf-8");
			// The number is form-encoded before appending, e.g. +4412 becomes %2B4412.
			HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(urlString + encodedNumber).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
			StringBuffer response = new StringBuffer(1024);
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line gains a trailing newline, so a one-line body such as 0.05 comes back
				// as "0.05\n".
				response.append(line).append("\n");
			}
			reader.close();
			responseString = response.toString();
		}catch (Exception e){
			e.printStackTrace();
			// Any failure leaves responseString null.
			networkErrorFlag = true;
		}

		return responseString;
	}

	@Override
	protected void onPostExecute(String responseString) {
		super.onPostExecute(responseString);
		Utils.myLogs(TAG, "onPostExecute:"+responseString);
		mCallback.onPostExecute(networkErrorFlag, responseString);
	}
}
