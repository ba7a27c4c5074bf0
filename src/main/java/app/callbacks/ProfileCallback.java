/*
 * Callback receiving a loaded UserProfile, or an error message on failure.
 */
package app.callbacks;

import com.dorteza.animex.android.profile.UserProfile;

public interface ProfileCallback {
    void onProfileLoaded(UserProfile profile);
    void onError(String error);
}
