/*
 * Shows the preference screen from R.xml.preferences; the framework saves edits to the default
 * shared preferences.
 */
package com.app.rflSmart;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The user's SIP credentials: pref_key_username and pref_key_password. */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
