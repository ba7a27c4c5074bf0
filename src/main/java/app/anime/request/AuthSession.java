package app.anime.request;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

/**
 * The signed-in user as Firebase Auth knows it, read when the session is made; refreshUser()
 * reads it again.
 */
public class AuthSession {
    private FirebaseUser user;

    public AuthSession() {
        refreshUser();
    }

    public void refreshUser() {
        user = FirebaseAuth.getInstance().getCurrentUser();
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public String getUid() {
        return user == null ? null : user.getUid();
    }

    /** What the API knows the user by: the uid that every request sends in its uid header. */
    public String getToken() {
        return getUid();
    }

    public String getDisplayName() {
        return user == null ? null : user.getDisplayName();
    }

    public String getPhotoUrl() {
        return user == null || user.getPhotoUrl() == null ? null : user.getPhotoUrl().toString();
    }

    /**
     * Renames the user in Firebase and, once that succeeds, on the API server.
     */
    public void updateName(Context context, String name, OnCompleteListener<Void> listener) {
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build())
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful())
                        new AnimeRequests.UserService.ProfileService(context).updateUserInfo(getUid(), name);
                    listener.onComplete(task);
                });
    }

    public void updatePhoto(Uri photo, OnCompleteListener<Void> listener) {
        user.updateProfile(new UserProfileChangeRequest.Builder().setPhotoUri(photo).build())
                .addOnCompleteListener(task -> {
                    if (listener != null)
                        listener.onComplete(task);
                });
    }
}
