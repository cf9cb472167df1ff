/*
 * Fills the about screen: once the layout is set, it reads the version name the package manager
 * reports for this app and formats it into the about_version text beside the app name.
 */
package ru.taltenor.eksisandroidlab;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and its version from the manifest.
 */
public class AboutActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        String version;
        try
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            // If this package cannot be found, the version is shown as an empty string rather than
            // failing.
            version = "";
        }

        ((TextView) findViewById(R.id.tvAboutName)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tvAboutVersion)).setText(String.format(getString(R.string.about_version), version));
    }
}
