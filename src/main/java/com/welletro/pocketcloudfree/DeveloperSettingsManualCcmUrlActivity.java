package com.welletro.pocketcloudfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preference screen whose entries all come from developer_preferences_manual_ccm_url. It adds no
 * behaviour of its own.
 */
public class DeveloperSettingsManualCcmUrlActivity extends PreferenceActivity 
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //Perform default UI setup from Super call
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.developer_preferences_manual_ccm_url);
    }

    @Override
    protected void onStop()
    {
        // Perform default UI cleanup from Super call
        super.onStop();
    }
}
