/*
 * Shows the app's version name, read from the package manager, under a toolbar whose up arrow
 * closes the screen.
 */
package com.meldenex.carwrapper.android;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.meldenex.carwrapper.R;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app's name and version.
 */
public class AboutActivity extends AppCompatActivity {
    /**
     * Used for the one failure this screen handles: the package manager not finding this app's own
     * package.
     */
    private static final Logger LOG = Logger.getLogger(AboutActivity.class.getName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        setSupportActionBar(findViewById(R.id.toolBar));
        // getSupportActionBar is non-null here only because setSupportActionBar ran just before
        // with the layout's toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Flag 0 asks for no extra package details, since only versionName is read; on
            // NameNotFoundException the version text keeps whatever the layout gives it.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.textView_version)).setText(getString(R.string.v) + " " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.log(Level.SEVERE, "Can't read the app's version", e);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen instead of starting a parent, so the previous screen comes back as
        // it was.
        finish();
        return true;
    }
}
