package com.melrofen.fmount.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.melrofen.fmount.R;

/** The settings screen: the preferences that boot mounting, the status toast and the source checks read. */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
