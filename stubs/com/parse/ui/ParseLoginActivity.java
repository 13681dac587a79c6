// Stand-in for ParseUI's login screen: username/password form; logs in, or signs up an unknown user.
package com.parse.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class ParseLoginActivity extends Activity {
    public static final int ID_USERNAME = 0x0b0c0001;
    public static final int ID_PASSWORD = 0x0b0c0002;
    public static final int ID_LOGIN = 0x0b0c0003;
    public static final int ID_ERROR = 0x0b0c0004;

    private EditText username;
    private EditText password;
    private Button login;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        username = new EditText(this);
        username.setId(ID_USERNAME);
        username.setHint("Username");
        username.setInputType(InputType.TYPE_CLASS_TEXT);

        password = new EditText(this);
        password.setId(ID_PASSWORD);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        login = new Button(this);
        login.setId(ID_LOGIN);
        login.setText("Log in");
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptLogin();
            }
        });

        error = new TextView(this);
        error.setId(ID_ERROR);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(username);
        layout.addView(password);
        layout.addView(login);
        layout.addView(error);
        setContentView(layout);
    }

    private void attemptLogin() {
        final String user = username.getText().toString();
        final String pass = password.getText().toString();
        if (user.isEmpty()) {
            username.setError("Enter a username");
            return;
        }
        if (pass.isEmpty()) {
            password.setError("Enter a password");
            return;
        }
        error.setText("");
        login.setEnabled(false);
        ParseUser.logInInBackground(user, pass, new LogInCallback() {
            public void done(ParseUser parseUser, ParseException e) {
                if (parseUser != null && e == null) {
                    succeed();
                } else if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    // ParseUI's own login screen sends new users to a separate sign-up form. This
                    // stub instead signs up, with the typed password, any username the server
                    // reports as not found.
                    signUp(user, pass);
                } else {
                    fail(e);
                }
            }
        });
    }

    private void signUp(String user, String pass) {
        ParseUser newUser = new ParseUser();
        newUser.setUsername(user);
        newUser.setPassword(pass);
        newUser.signUpInBackground(new SignUpCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    succeed();
                } else {
                    fail(e);
                }
            }
        });
    }

    private void succeed() {
        setResult(RESULT_OK);
        finish();
    }

    private void fail(ParseException e) {
        error.setText(e != null && e.getMessage() != null ? e.getMessage() : "Login failed");
        login.setEnabled(true);
    }
}
