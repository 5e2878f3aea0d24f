/*
 * Lets the signed-in user change the password. onButtonSendClick sends the session id, the old
 * password and the new password to the accounts endpoint asynchronously, and the listener reacts
 * to the server's reply.
 */
package com.meldenex.carwrapper.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.meldenex.carwrapper.R;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.AccountsPutRequest;

public class PasswordChangeActivity extends AppCompatActivity {
    private EditText editTextOldPassword;
    private EditText editTextNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_pass);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editTextOldPassword = findViewById(R.id.editText_oldPass);
        editTextNewPassword = findViewById(R.id.editText_newPass);
    }

    /**
     * The fields are sent as typed, with no local check for empty or matching values. A nonzero
     * errorCode shows the server's message and closes the screen. A zero code stores newPass
     * through the session manager and leaves the screen open.
     */
    public void onButtonSendClick(View view) {
        final String oldPass = editTextOldPassword.getText().toString();
        final String newPass = editTextNewPassword.getText().toString();

        new Api().sendAsync(new AccountsPutRequest(App.get(PasswordChangeActivity.this).getSessionManager().getId(),
                        oldPass, newPass, App.get(PasswordChangeActivity.this).getAppSettings()),
                new Api.ListenerAdapter() {

                    @Override
                    public void onApiResponse(Response response) {
                        if (response.errorCode != 0) {
                            Toast.makeText(PasswordChangeActivity.this, response.errorMessage, Toast.LENGTH_LONG).show();

                            finish();
                        } else {
                            App.get(PasswordChangeActivity.this).getSessionManager().savePassword(newPass);
                        }
                    }

                    // Progress updates are ignored.
                    @Override
                    public void onApiProgress(float progress) {
                    }
                });
    }

    /**
     * The toolbar's Up arrow behaves the same as Back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();

        return true;
    }
}
