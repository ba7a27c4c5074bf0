/*
 * Sends a password reset email through FirebaseAuth to an address typed on the screen. The click
 * handler validates the text, disables the button, shows the spinner and then starts the request.
 * When the task completes, onResetResult undoes both. It then shows a toast and finishes on
 * success, or puts an error on the email field on failure.
 */
package com.dorteza.animex.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.tasks.Task;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import stream.custombutton.CustomButton;

public class ResetPassword extends BaseActivity {

    private void onResetResult(CustomButton submitButton, SpinKitView progressBar, EditText editTextEmail, Task<Void> task) {
        // The button and the spinner are restored before the outcome is checked, so a failure
        // leaves the form ready for another try.
        submitButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        if (task.isSuccessful()) {
            ToastUtils.warning(this.getApplicationContext(), getString(R.string.password_reset_email_was_sent)).show();
            finish();
        } else {
            int messageId = R.string.error;
            try {
                // The thrown value picks the field message: an unknown user gives the not-registered text, invalid credentials
                // keeps the generic one. Anything else only shows a toast and leaves the field
                // without an error.
                throw task.getException();
            } catch (FirebaseAuthInvalidUserException e) {
                messageId = R.string.error_the_email_not_registered;
            } catch (FirebaseAuthInvalidCredentialsException e) {
                // fall through to the generic error message
            } catch (Exception e) {
                // Any other failure leaves the field without an error and shows only a generic
                // toast.
                e.printStackTrace();
                ToastUtils.normal(this.getApplicationContext(), getString(R.string.error)).show();
                return;
            }
            editTextEmail.setError(getString(messageId));
            editTextEmail.requestFocus();
        }
    }

    private void sendResetEmail(EditText editTextEmail, CustomButton submitButton, SpinKitView progressBar, View view) {
        String email = editTextEmail.getText().toString().trim();

        if (email.isEmpty()) {
            editTextEmail.setError(getString(R.string.error_field_required));
            editTextEmail.requestFocus();
            return;
        }

        if (!LoginActivity.isEmailValid(email)) {
            editTextEmail.setError(getString(R.string.error_invalid_email));
            editTextEmail.requestFocus();
            return;
        }

        // The button stays disabled until the completion listener runs, so taps during the request
        // can't start a second one.
        submitButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                .addOnCompleteListener(task -> onResetResult(submitButton, progressBar, editTextEmail, task));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setTitle(getString(R.string.reset_password));

        // Initialize views
        EditText editTextEmail = findViewById(R.id.activity_reset_password_edit_text_email);
        CustomButton submitButton = findViewById(R.id.activity_reset_password_button_submit);
        SpinKitView progressBar = findViewById(R.id.activity_reset_progress_bar);

        // The views are passed into the handlers as arguments rather than kept in fields.
        submitButton.setOnClickListener(view -> sendResetEmail(editTextEmail, submitButton, progressBar, view));
    }
}
