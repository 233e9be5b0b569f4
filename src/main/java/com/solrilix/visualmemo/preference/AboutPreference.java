/*
 * Settings fragment built from an XML resource; its one wired preference opens an email chooser
 * addressed to a string resource.
 */
package com.solrilix.visualmemo.preference;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solrilix.visualmemo.R;
import com.solrilix.visualmemo.util.Constants;

public class AboutPreference extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.about_preference);
        findPreference(Constants.PREFERENCE_SEND_TO).setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the send-to key is handled. The message/rfc822 type makes the chooser offer email
        // apps, and the same address string serves as both data and recipient. Returning false
        // lets default click handling continue.
        switch (preference.getKey()) {
            case Constants.PREFERENCE_SEND_TO: {
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setData(Uri.parse(getString(R.string.open_solutions_infomail_)))
                        .setType("message/rfc822")
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.open_solutions_infomail_)});

                startActivity(Intent.createChooser(sendIntent, getString(R.string.write_us_title_)));
            }
        }
        return false;
    }
}
