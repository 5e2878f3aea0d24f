/*
 * Shows either a login form or an account panel, depending on whether SessionManager reports a
 * stored account, and redraws on every resume and after login or logout. Login sends an accounts
 * request with the typed e-mail and password and waits for the reply through a listener. On
 * success the returned account, with the typed password added, is saved through SessionManager and
 * the panel is shown; on failure the server's message is toasted. Password change and forgotten
 * password are handled by their own screens.
 */
package com.meldenex.carwrapper.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.SessionManager;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.AccountsGetRequest;
import com.meldenex.common.api.model.responses.AccountsResponse;
import com.meldenex.common.model.AccountData;

/**
 * "My car wrapper": a login form when logged out; the account, its premium date, password change
 * and logout when logged in.
 */
public class AccountActivity extends AppCompatActivity {

    private EditText editTextEmail;
    private EditText editTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);
        setSupportActionBar(findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editTextEmail = findViewById(R.id.editText_email);
        editTextPassword = findViewById(R.id.editText_password);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on every resume picks up a login state changed on another screen, such as the
        // password-change screen, before coming back here.
        refreshLayout();
    }

    private void refreshLayout() {
        // App hands out a new SessionManager on each call, so this reads the account as stored
        // right now.
        SessionManager sessionManager = App.get(this).getSessionManager();
        boolean loggedIn = sessionManager.isUserLoggedIn();
        findViewById(R.id.layout_login).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.layout_account).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        if (loggedIn) {
            ((TextView) findViewById(R.id.textView_login)).setText(sessionManager.getLogin());
            // A null value means no premium and shows the noPremium text; otherwise the date
            // string fills the premiumUntil format.
            String premiumUntil = sessionManager.premiumUntil();
            ((TextView) findViewById(R.id.textView_premiumUntil)).setText(premiumUntil == null
                    ? getString(R.string.noPremium) : getString(R.string.premiumUntil, premiumUntil));
        }
    }

    public void onButtonLoginClick(View view) {
        // Read before sending and kept final, so the listener still has the typed password when
        // the reply arrives.
        final String password = editTextPassword.getText().toString();
        AccountsGetRequest request = new AccountsGetRequest(null, App.get(this).getAppSettings());
        // The fields are sent exactly as typed, with no trimming or empty check here; an empty
        // field goes out as "" and is left to the server to refuse.
        request.setLoginAndPassword(editTextEmail.getText().toString(), password);
        new Api().sendAsync(request, new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(Response response) {
                // An errorCode of 0 means success; any other code shows the server's errorMessage
                // unchanged.
                if (response.errorCode == 0) {
                    // The server doesn't send the password back; the typed one is kept with the
                    // account.
                    AccountData accountData = ((AccountsResponse) response.data).accountData;
                    accountData.password = password;
                    App.get(AccountActivity.this).getSessionManager().save(accountData, true);
                    // Runs after save, so refreshLayout finds the stored account and switches to
                    // the account panel.
                    refreshLayout();
                } else {
                    Toast.makeText(AccountActivity.this, response.errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void onButtonForgotPasswordClick(View view) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    public void onButtonChangePasswordClick(View view) {
        startActivity(new Intent(this, PasswordChangeActivity.class));
    }

    public void onButtonLogoutClick(View view) {
        // Once the stored account is cleared, refreshLayout sees a logged-out state and brings
        // back the login form.
        App.get(this).getSessionManager().logout();
        refreshLayout();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
