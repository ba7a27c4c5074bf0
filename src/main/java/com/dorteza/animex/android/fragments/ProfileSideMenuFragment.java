/*
 * Header fragment that shows the signed-in Firebase user's name, email and photo, or a login
 * prompt when signed out. An auth-state listener added in onStart and removed in onStop calls
 * updateUserState, which chooses showUser or the signed-out layout; Firebase also calls a listener
 * right after it is added, so the header refreshes each time the fragment starts. The logout
 * button asks for confirmation and signs out, after which the same listener switches the header to
 * the signed-out state. The avatar opens the profile screen only for a signed-in user.
 */
package com.dorteza.animex.android.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.activities.LoginActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.profile.ProfileActivity;
import com.dorteza.animex.android.utils.ToastUtils;
import com.dorteza.animex.android.widgets.ThemedSweetAlert;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileSideMenuFragment extends Fragment {
    private TextView usernameView;
    private TextView emailView;
    private CircleImageView avatarView;
    private ImageButton logoutButton;
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;

    /**
     * Any exception while updating views is printed and swallowed, leaving the header as it was.
     * When signed out, email and logout are hidden, the name view becomes a login link that opens
     * LoginActivity, and a separate avatar drawable is used below API 21.
     */
    private void updateUserState(FirebaseAuth currentUser) {
        try {
            FirebaseUser user = currentUser.getCurrentUser();
            if (user != null) {
                showUser(user);
            } else {
                this.emailView.setVisibility(View.INVISIBLE);
                this.logoutButton.setVisibility(View.INVISIBLE);
                this.usernameView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ProfileSideMenuFragment.this.startActivity(new Intent(ProfileSideMenuFragment.this.getActivity(), LoginActivity.class));
                    }
                });
                this.usernameView.setText(getString(R.string.login));
                if (Build.VERSION.SDK_INT < 21) {
                    this.avatarView.setImageResource(R.drawable.ic_user_png);
                } else {
                    this.avatarView.setImageResource(R.drawable.ic_user);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog closes first, then sign-out runs; the toast appears right away, while the header
     * change arrives through the auth listener.
     */
    private void onLogoutConfirmed(SweetAlertDialog sDialog){
        sDialog.dismissWithAnimation();
        this.auth.signOut();
        ToastUtils.warning(getActivity(), getString(R.string.logged_out)).show();
    }

    private void showLogoutDialog(View v) {
        ThemedSweetAlert logoutDialog = ThemedSweetAlert.create(getActivity(), SweetAlertDialog.WARNING_TYPE);
        logoutDialog.setTitleText(getString(R.string.do_you_want_logging_out));
        logoutDialog.setConfirmButton(getString(R.string.yes), sDialog -> {
            onLogoutConfirmed(sDialog);
        });
        logoutDialog.setCancelButton(getString(R.string.cancel), SweetAlertDialog::dismissWithAnimation);
        logoutDialog.show();
    }

    /**
     * Passes the current user's uid as the "uid" extra; when no one is signed in the tap does
     * nothing.
     */
    private void openProfile(View v) {
        if (this.auth.getCurrentUser() != null) {
            Intent myprofile = new Intent(getActivity(), ProfileActivity.class);
            myprofile.putExtra("uid", this.auth.getCurrentUser().getUid());
            startActivity(myprofile);
        }
    }

    /**
     * Does nothing if any of the three views is missing. Clearing the click listener removes the
     * login link set in the signed-out state; name, email and photo are replaced only when
     * non-null, so a null value leaves the previous text or image in place.
     */
    private void showUser(FirebaseUser user) {
        if (!(this.usernameView == null || this.emailView == null || this.avatarView == null)) {
            this.usernameView.setOnClickListener(null);
            if (user.getDisplayName() != null) {
                this.usernameView.setText(user.getDisplayName());
            }
            if (user.getEmail() != null) {
                if (this.emailView.getVisibility() == View.INVISIBLE) {
                    this.emailView.setVisibility(View.VISIBLE);
                }
                this.emailView.setText(user.getEmail());
            }
            if (user.getPhotoUrl() != null) {
                Picasso.get().load(user.getPhotoUrl()).into(this.avatarView);
            }
            this.logoutButton.setVisibility(View.VISIBLE);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.nav_header_main, container, false);
        this.usernameView = (TextView) v.findViewById(R.id.username);
        this.emailView = (TextView) v.findViewById(R.id.user_email);
        this.avatarView = (CircleImageView) v.findViewById(R.id.profile_icon);
        this.logoutButton = (ImageButton) v.findViewById(R.id.btn_logout);
        this.auth = FirebaseAuth.getInstance();
        // The listener is only built here; it is registered in onStart, so it cannot fire before
        // the views above exist.
        this.authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                updateUserState(firebaseAuth);
            }
        };
        // The logout button is hidden until a user is shown, so this dialog is reachable only
        // while signed in.
        this.logoutButton.setOnClickListener((view )-> {
            showLogoutDialog(view);
        });
        this.avatarView.setOnClickListener((view) -> {
            openProfile(view);
        });
        return v;
    }

    /**
     * Paired with onStop so header updates arrive only while the fragment is started and the
     * listener is not kept registered while it is stopped.
     */
    public void onStart() {
        super.onStart();
        this.auth.addAuthStateListener(this.authListener);
    }

    public void onStop() {
        super.onStop();
        this.auth.removeAuthStateListener(this.authListener);
    }
}
