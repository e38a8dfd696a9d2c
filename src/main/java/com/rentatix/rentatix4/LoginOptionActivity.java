package com.rentatix.rentatix4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.rentatix.rentatix.R;

/**
 * Asks a user who is not logged in to log in or create an account before going on. Returns
 * RESULT_OK once the login screen has logged the user in, RESULT_CANCELED otherwise.
 */
public class LoginOptionActivity extends Activity {

    private static final int LOGIN_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rentatix_login_option);
        setResult(RESULT_CANCELED);

        findViewById(R.id.rentatix_login_option_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginOrRegister(false);
            }
        });
        findViewById(R.id.rentatix_login_option_create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginOrRegister(true);
            }
        });
        findViewById(R.id.rentatix_login_option_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showLoginOrRegister(boolean newUser) {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra(LoginActivity.LOGIN_SHOW_NEW_USER, newUser);
        startActivityForResult(loginIntent, LOGIN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login leaves this screen open for another choice.
        if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
