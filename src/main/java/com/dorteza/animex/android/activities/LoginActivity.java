package com.dorteza.animex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import app.anime.request.AnimeRequests;

/**
 * Signs in with e-mail and password, or creates an account (also registered with the API) under
 * the user name given; the reset link opens ResetPassword.
 */
public class LoginActivity extends BaseActivity {
    private EditText emailView;
    private EditText passwordView;
    private EditText usernameView;
    private Button signInButton;
    private Button registerButton;
    private ProgressBar progressBar;

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(getString(R.string.login));

        emailView = findViewById(R.id.activity_login_email);
        passwordView = findViewById(R.id.activity_login_password);
        usernameView = findViewById(R.id.activity_login_username);
        signInButton = findViewById(R.id.activity_login_sign_in);
        registerButton = findViewById(R.id.activity_login_register);
        progressBar = findViewById(R.id.activity_login_progress);

        signInButton.setOnClickListener(view -> signIn());
        registerButton.setOnClickListener(view -> register());
        findViewById(R.id.activity_login_reset_password).setOnClickListener(view -> startActivity(new Intent(this, ResetPassword.class)));
    }

    /** The e-mail and password fields, or null after marking the first one that is wrong. */
    private String[] readCredentials() {
        String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (email.isEmpty()) {
            return refuse(emailView, R.string.error_field_required);
        }
        if (!isEmailValid(email)) {
            return refuse(emailView, R.string.error_invalid_email);
        }
        if (password.isEmpty()) {
            return refuse(passwordView, R.string.error_field_required);
        }
        return new String[]{email, password};
    }

    private String[] refuse(EditText field, int messageId) {
        field.setError(getString(messageId));
        field.requestFocus();
        return null;
    }

    private void signIn() {
        String[] credentials = readCredentials();
        if (credentials == null)
            return;
        setBusy(true);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(credentials[0], credentials[1])
                .addOnCompleteListener(this::onSignedIn);
    }

    private void register() {
        String[] credentials = readCredentials();
        String username = usernameView.getText().toString().trim();
        if (credentials == null)
            return;
        if (username.isEmpty()) {
            refuse(usernameView, R.string.error_field_required);
            return;
        }
        setBusy(true);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(credentials[0], credentials[1])
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        onSignedIn(task);
                        return;
                    }
                    FirebaseUser user = task.getResult().getUser();
                    user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(username).build())
                            .addOnCompleteListener(update -> {
                                new AnimeRequests.UserService(this).registerUser(user.getUid(), username, user.getEmail(), "default");
                                onSignedIn(task);
                            });
                });
    }

    private void onSignedIn(Task<AuthResult> task) {
        setBusy(false);
        if (task.isSuccessful()) {
            ToastUtils.warning(this, getString(R.string.logged_in)).show();
            finish();
            return;
        }
        Exception e = task.getException();
        if (e instanceof FirebaseAuthInvalidUserException) {
            refuse(emailView, R.string.error_the_email_not_registered);
        } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
            refuse(passwordView, R.string.error_incorrect_password);
        } else if (e instanceof FirebaseAuthUserCollisionException) {
            refuse(emailView, R.string.error_email_already_used);
        } else if (e instanceof FirebaseAuthWeakPasswordException) {
            refuse(passwordView, R.string.error_weak_password);
        } else {
            ToastUtils.error(this, getString(R.string.error_happened)).show();
        }
    }

    private void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        signInButton.setEnabled(!busy);
        registerButton.setEnabled(!busy);
    }
}
