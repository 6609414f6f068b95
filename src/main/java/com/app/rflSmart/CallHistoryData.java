package com.app.rflSmart;

import com.android.volley.VolleyError;

/** Receives the answer of CallHistoryProvider's history request. */
public interface CallHistoryData {
    void onSuccess(String response);

    void onError(VolleyError error);
}
