package ru.taltenor.eksisandroidlab;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Print settings: graph width, height and rotation, and the Windows-1251 codepage index, saved
 * under the keys of PrintPreferences (numbers as strings, rotation as a boolean).
 */
public class PrintSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_print);
    }
}
