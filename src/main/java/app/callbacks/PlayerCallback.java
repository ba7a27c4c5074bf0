package app.callbacks;

import android.net.Uri;

/**
 * Playback events: start, a ready source URI, completion, or an error.
 */
public interface PlayerCallback {
    void onStart();

    void onError(String error);

    void onComplete();

    void onSourceReady(Uri uri);
}
