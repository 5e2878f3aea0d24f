/*
 * Posts the typed message as a FeedbackPostRequest and waits for the reply through a listener. On
 * errorCode 0 it shows a confirmation and closes; otherwise it shows a fixed server-error text and
 * keeps the message for another try.
 */
package com.meldenex.carwrapper.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.meldenex.carwrapper.R;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.FeedbackPostRequest;

/**
 * Sends the typed message to the server as feedback; the screen closes once it is accepted.
 */
public class FeedbackActivity extends AppCompatActivity {

    private EditText editTextMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        setSupportActionBar(findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editTextMessage = findViewById(R.id.editText_message);
    }

    public void onButtonSendClick(View view) {
        // The message goes out as typed, even if empty, and every tap sends a new request, so
        // several taps before a reply send several messages.
        new Api().sendAsync(new FeedbackPostRequest(editTextMessage.getText().toString(), App.get(this).getAppSettings()), new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(Response response) {
                if (response.errorCode == 0) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedbackSent, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // Unlike the login screen, this shows a fixed string and not the server's
                    // errorMessage.
                    Toast.makeText(FeedbackActivity.this, R.string.HUDServerError, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
