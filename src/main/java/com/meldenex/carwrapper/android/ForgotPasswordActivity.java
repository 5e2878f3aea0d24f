/*
 * Sends a password-reset request for the typed email address and reports the outcome in a toast.
 * onButtonSendClick posts the request through Api asynchronously; an error code of zero shows the
 * success text and closes the screen, while any other code shows a server-error message and leaves
 * the form open for another try.
 */
package com.meldenex.carwrapper.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.meldenex.carwrapper.R;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.ForgottenPasswordPostRequest;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText editTextEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_pass);
        setSupportActionBar(findViewById(R.id.toolBar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        editTextEmail = findViewById(R.id.editText_email);
    }

    public void onButtonSendClick(View view) {
        String email = editTextEmail.getText().toString();
        Api api = new Api();
        api.sendAsync(new ForgottenPasswordPostRequest(email, App.get(this).getAppSettings()), new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(Response response) {
                // The success message joins two strings with a space between them.
                if (response.errorCode == 0) {
                    String resultText = getString(R.string.resetPswdSuccessfullyHUDtext) + " " + getString(R.string.pleaseWaitForMailHUDdetail);
                    Toast.makeText(ForgotPasswordActivity.this, resultText, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(ForgotPasswordActivity.this, R.string.HUDServerError, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onApiProgress(float progress) {

            }
        });
    }

    /**
     * The toolbar's up arrow acts as the back button.
     */
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
