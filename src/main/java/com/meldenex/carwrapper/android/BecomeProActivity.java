/*
 * Shows the pro offer, and its two buttons open links from AppSettings with ACTION_VIEW: the pro
 * page, parsed from its string here, and the trial page, which already arrives as a Uri.
 */
package com.meldenex.carwrapper.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.meldenex.carwrapper.R;
import com.meldenex.common.IAppSettings;

/**
 * Shows the pro offer. Becoming pro, or trying it, happens on the pro web pages that the buttons
 * open.
 */
public class BecomeProActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_become_pro);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Read once, and then captured by both click lambdas.
        IAppSettings appSettings = App.get(this).getAppSettings();
        findViewById(R.id.button_become_pro).setOnClickListener(v -> open(Uri.parse(appSettings.getProURL())));
        findViewById(R.id.button_pro_trial).setOnClickListener(v -> open(appSettings.getProTrialURL()));
    }

    private void open(Uri uri) {
        // ACTION_VIEW leaves it to the system to pick the app that opens the link, usually a
        // browser for a web address.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
