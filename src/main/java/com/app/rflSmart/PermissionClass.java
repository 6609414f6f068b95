/*
 * Gates calling on the microphone permission. checkPermission reports allowed at once when
 * RECORD_AUDIO is already held, otherwise it asks the system. The hosting activity must pass its
 * onRequestPermissionsResult through here, which then reports allowed or denied.
 */
package com.app.rflSmart;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for what a call needs (the microphone) and reports the answer to its callbacks.
 */
public class PermissionClass {

    public interface PermissionCallBacks {
        void onPermissionAllowed();

        void onPermissionDeny();
    }

    private final Activity activity;
    private final int requestCode;
    private final PermissionCallBacks callBacks;

    public PermissionClass(Activity activity, int requestCode, PermissionCallBacks callBacks) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callBacks = callBacks;
    }

    public void checkPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            callBacks.onPermissionAllowed();
        else
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
    }

    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Results for other request codes belong to other requests, so neither callback fires for
        // them.
        if (code != requestCode)
            return;
        // An empty grantResults, as Android gives for a cancelled request, counts as a denial;
        // only the first entry is read because one permission was asked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            callBacks.onPermissionAllowed();
        else
            callBacks.onPermissionDeny();
    }
}
