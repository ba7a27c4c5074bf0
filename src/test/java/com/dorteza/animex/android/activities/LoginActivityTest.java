/*
 * Drives the login flow on Robolectric against the stub API and the auth service. The first test
 * opens LoginActivity from the drawer header and registers an account, whose user record then
 * appears in the stub store. It then checks the header on return, confirms a sign-out and signs in
 * again to the same uid. The other tests feed invalid input to the sign-in and reset-password
 * forms and read the error set on a field. The error helpers clear old errors before clicking, so
 * each wait sees only the error from that click.
 */
package com.dorteza.animex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import apistub.ApiServer;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.profile.ProfileActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = StubApi.start();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        server.stop();
    }

    @Test
    public void signInCreateAccountAndSignOutFromTheLoginScreenAndTheDrawer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView name = main.findViewById(R.id.username);
        TextView email = main.findViewById(R.id.user_email);
        // While signed out, the header shows the login text where the name would be.
        assertEquals(main.getString(R.string.login), name.getText().toString());

        // the header's "login" opens the login screen, which creates the account
        name.performClick();
        // Robolectric only records started activities, so the login screen is built from the
        // recorded intent, and the main screen is paused and stopped as a covered activity would
        // be.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // nanoTime makes the address new on each run, so registering never meets an existing
        // account.
        String address = "new" + System.nanoTime() + "@mail.example";
        type(login, address, "secret1", "Nour");
        login.findViewById(R.id.activity_login_register).performClick();
        // Registration ends by finishing the login screen, and the user record is then polled by
        // uid because it is written asynchronously.
        StubApi.await(login::isFinishing);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        StubApi.await(() -> server.store().copy("users", "uid", user.getUid()) != null);
        assertEquals("Nour", server.store().copy("users", "uid", user.getUid()).get("username").getAsString());

        // back in the drawer: name, e-mail, avatar; the avatar opens the user's profile
        controller.restart().start().resume();
        assertEquals("Nour", name.getText().toString());
        assertEquals(address, email.getText().toString());
        main.findViewById(R.id.profile_icon).performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // The profile intent carries the user's uid under the extra "uid".
        assertEquals(user.getUid(), next.getStringExtra("uid"));

        // signing out asks first
        main.findViewById(R.id.btn_logout).performClick();
        // Sign-out first shows a SweetAlert dialog, and nothing changes until its confirm button
        // is clicked.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(main.getString(R.string.login), name.getText().toString());
        // The e-mail line is hidden as INVISIBLE, so it keeps its space in the header.
        assertEquals(View.INVISIBLE, email.getVisibility());

        // and signing in again gives the same account
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Signing in needs no user name, so the name field is left empty.
        type(login, address, "secret1", "");
        login.findViewById(R.id.activity_login_sign_in).performClick();
        StubApi.await(login::isFinishing);
        // Getting the uid from registration back shows that the existing account was reused.
        assertEquals(user.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void theLoginScreenShowsTheErrorsItChecks() {
        String known = "known" + System.nanoTime() + "@mail.example";
        // The account is created and then signed out, so the form starts signed out with one
        // registered address.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(known, "secret1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.activity_login_email);
        EditText password = login.findViewById(R.id.activity_login_password);

        // Each case gives the expected message and the field it must appear on. An empty,
        // malformed or unknown address marks the e-mail field; an empty or wrong password marks
        // the password field.
        assertEquals(login.getString(R.string.error_field_required), signInError(login, "", "secret1", email));
        assertEquals(login.getString(R.string.error_invalid_email), signInError(login, "not-an-email", "secret1", email));
        assertEquals(login.getString(R.string.error_field_required), signInError(login, known, "", password));
        assertEquals(login.getString(R.string.error_incorrect_password), signInError(login, known, "wrong-one", password));
        assertEquals(login.getString(R.string.error_the_email_not_registered), signInError(login, "nobody@mail.example", "secret1", email));
        // After all five failures nobody is signed in and the screen is still open.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void resetPasswordChecksTheAddressThenSendsTheMail() {
        String known = "reset" + System.nanoTime() + "@mail.example";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(known, "secret1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.activity_login_reset_password).performClick();
        // The reset screen is built from the intent the login screen recorded.
        Intent next = shadowOf(login).getNextStartedActivity();
        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, next).setup().get();
        EditText email = reset.findViewById(R.id.activity_reset_password_edit_text_email);

        // These are the same address checks as for sign-in, all on the single e-mail field, and
        // none of them finishes the screen.
        assertEquals(reset.getString(R.string.error_field_required), resetError(reset, email, ""));
        assertEquals(reset.getString(R.string.error_invalid_email), resetError(reset, email, "not-an-email"));
        assertEquals(reset.getString(R.string.error_the_email_not_registered), resetError(reset, email, "nobody@mail.example"));
        assertTrue(!reset.isFinishing());

        email.setText(known);
        reset.findViewById(R.id.activity_reset_password_button_submit).performClick();
        // A registered address sends the mail, finishes the screen and shows the sent toast.
        StubApi.await(reset::isFinishing);
        assertEquals(reset.getString(R.string.password_reset_email_was_sent), Views.latestToast());
    }

    /**
     * Fills all three fields; sign-in calls pass an empty name.
     */
    private static void type(LoginActivity login, String email, String password, String name) {
        ((EditText) login.findViewById(R.id.activity_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_password)).setText(password);
        ((EditText) login.findViewById(R.id.activity_login_username)).setText(name);
    }

    /**
     * Clears errors on both fields before clicking, because the wait ends on any non-null error,
     * and a message left from the previous case would otherwise be returned at once.
     */
    private static String signInError(LoginActivity login, String email, String password, EditText field) {
        ((EditText) login.findViewById(R.id.activity_login_email)).setError(null);
        ((EditText) login.findViewById(R.id.activity_login_password)).setError(null);
        type(login, email, password, "");
        login.findViewById(R.id.activity_login_sign_in).performClick();
        StubApi.await(() -> field.getError() != null);
        return field.getError().toString();
    }

    /**
     * Follows the same pattern for the reset form: clear the error, type, submit, then wait for a
     * new error.
     */
    private static String resetError(ResetPassword reset, EditText email, String address) {
        email.setError(null);
        email.setText(address);
        reset.findViewById(R.id.activity_reset_password_button_submit).performClick();
        StubApi.await(() -> email.getError() != null);
        return email.getError().toString();
    }
}
