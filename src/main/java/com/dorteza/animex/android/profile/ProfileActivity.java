/*
 * Shows the profile of the user passed as uid and links to that user's anime lists, and to the
 * header editor when the profile belongs to the signed-in account. onCreate exits early without a
 * uid, looks up every view, and reveals the edit button and email only when the Firebase account's
 * uid equals the profile uid. It then requests the profile asynchronously, and the callback fills
 * the views and swaps the spinner for the info container. userId and headerUrl are forwarded by
 * createIntent to every screen it opens. A header change made in EditProfileActivity comes back
 * through onActivityResult.
 */
package com.dorteza.animex.android.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.callbacks.ProfileCallback;
import app.anime.request.AnimeRequests;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.dorteza.animex.android.activities.BaseActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.profile.myanimelist.CompletedListActivity;
import com.dorteza.animex.android.profile.myanimelist.CurrentlyWatchingListActivity;
import com.dorteza.animex.android.profile.myanimelist.FavoriteListActivity;
import com.dorteza.animex.android.profile.myanimelist.OnHoldListActivity;
import com.dorteza.animex.android.utils.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileActivity extends BaseActivity {

    private TextView usernameView;
    private TextView emailView;

    private TextView currentlyWatchingCountView;
    private TextView onHoldCountView;
    private TextView completedCountView;
    private TextView totalCountView;

    private ImageView headerImage;
    private ImageButton editButton;

    private CircleImageView iconImage;

    //"non" means the user has no header image
    private String headerUrl = "non";

    private SpinKitView loadingProgressBar;
    private LinearLayout infoContainer;

    private ImageView verifiedIcon;

    private String userId;


    /**
     * Builds an intent with the profile uid, the current header URL and the displayed username.
     * The list screens read uid, and EditProfileActivity reads uid and header_url. The username is
     * taken from the view, so before the profile loads it is whatever text the layout holds.
     */
    private Intent createIntent(Class<?> cls){
        Intent intent = new Intent(this, cls);
        intent.putExtra("uid", userId);
        intent.putExtra("header_url", headerUrl);
        intent.putExtra("username", usernameView.getText().toString());

        return intent;
    }

    /**
     * Shows the spinner or the info container, never both; INVISIBLE keeps their space in the
     * layout. The only call here passes false once the profile has loaded.
     */
    private void setLoadingVisible(boolean visible){
        loadingProgressBar.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
        infoContainer.setVisibility((visible) ? View.INVISIBLE : View.VISIBLE);
    }


    /**
     * Each of these four layout click handlers opens one list screen for this profile through
     * createIntent.
     */
    public void btnCompletedAnimes(View view){
        Intent intent = createIntent(CompletedListActivity.class);

        startActivity(intent);
    }

    public void btnCurrentlyWatching(View view){
        Intent intent = createIntent(CurrentlyWatchingListActivity.class);

        startActivity(intent);
    }

    public void btnFavorite(View view){
        Intent intent = createIntent(FavoriteListActivity.class);

        startActivity(intent);
    }

    public void btnOnHold(View view){
        Intent intent = createIntent(OnHoldListActivity.class);

        startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // 99 is the request code used when the edit button opens EditProfileActivity, and 101 is
        // the result that activity sets after a successful upload. Any other outcome for request
        // 99 leaves the header unchanged.
        if (requestCode == 99){
            if (resultCode == 101 && data != null){
                String newUri = data.getStringExtra("NEW_HEADER_IMAGE");
                //clear the old cache
                Picasso.get().invalidate(newUri);
                // Invalidating only drops Picasso's memory copy. The two NO_CACHE policies below
                // also skip both caches when reading, so the header is fetched again even if the
                // URL is the same as before.
                RequestCreator request = Picasso.get().load(newUri);

                //don't read from the disk cache
                request.networkPolicy(NetworkPolicy.NO_CACHE);

                //don't read from the memory cache
                request.memoryPolicy(MemoryPolicy.NO_CACHE);
                request.into(headerImage);

            }
            return;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();


        Intent intent = getIntent();
        userId = intent.getStringExtra("uid");
        //make sure the user ID is available
        if (userId == null) {
            // Without a uid there is nothing to load, so the screen shows an error and closes
            // before any view lookup or request.
            ToastUtils.normal(this, getString(R.string.error_happened)).show();
            finish();
            return;
        }



        usernameView = findViewById(R.id.activity_profile_username);
        emailView = findViewById(R.id.activity_profile_email);

        currentlyWatchingCountView = findViewById(R.id.activity_profile_currently_watching_count);
        onHoldCountView = findViewById(R.id.activity_profile_on_hold_count);
        completedCountView = findViewById(R.id.activity_profile_completed_count);
        totalCountView = findViewById(R.id.activity_profile_total_count);

        headerImage = findViewById(R.id.activity_profile_header_image);
        editButton = findViewById(R.id.activity_profile_button_edit_profile);

        iconImage = findViewById(R.id.activity_profile_icon);
        loadingProgressBar = findViewById(R.id.activity_profile_loading_progress_bar);
        infoContainer = findViewById(R.id.activity_profile_info_container);

        verifiedIcon = findViewById(R.id.activity_profile_icon_verified_account);


        //check if we are logged in [only the owner can edit the profile]
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            //we are on a valid account we need to check the user
            if (user.getUid().equals(userId)) {
                //we are on the same person
                editButton.setVisibility(View.VISIBLE);

                // The email comes from the Firebase account rather than the loaded profile, so it
                // is only available, and only shown, on one's own profile.
                emailView.setText(user.getEmail());
                emailView.setVisibility(View.VISIBLE);
            }
        }


        //start loading the data
        AnimeRequests.UserService.ProfileService profileService =
                new AnimeRequests.UserService.ProfileService(this);

        // The profile is loaded asynchronously, and the edit listener below is attached right
        // away. An editor opened before this returns therefore receives headerUrl as "non".
        profileService.getProfile(userId, new ProfileCallback() {
            @Override
            public void onProfileLoaded(UserProfile profile) {
                //load the data with the profile

                usernameView.setText(profile.getUsername());

                if (profile.getHeaderUrl() != null){
                    Picasso.get()
                            .load(profile.getHeaderUrl())
                            .into(headerImage);

                    headerUrl = profile.getHeaderUrl();
                }

                // "default" means no custom icon, so the bundled user drawable is shown instead.
                if (!profile.getIconUrl().equals("default")) {

                    Picasso.get()
                            .load(profile.getIconUrl())
                            .into(iconImage);
                } else {
                    iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_user));
                }

                currentlyWatchingCountView.setText(profile.getCurrentlyWatchingCount());
                onHoldCountView.setText(profile.getOnHoldCount());
                completedCountView.setText(profile.getCompletedCount());

                totalCountView.setText(profile.getTotalCount());

                if(profile.isVerified()){
                    verifiedIcon.setVisibility(View.VISIBLE);
                }

                setLoadingVisible(false);

            }

            @Override
            public void onError(String error) {

                // On a load error the message is shown and the screen closes, so a half-filled
                // profile is not left open.
                ToastUtils.normalWithDuration(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                finish();
            }
        });

        //open the edit profile screen
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = createIntent(EditProfileActivity.class);
                // Request code 99 ties this launch to the header reload in onActivityResult.
                startActivityForResult(intent, 99);
            }
        });


    }
}
