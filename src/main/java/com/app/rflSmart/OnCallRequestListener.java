package com.app.rflSmart;

/** Implemented by the activity that hosts the lists: a tapped number is to be called. */
public interface OnCallRequestListener {
    void onCallRequest(String number);
}
