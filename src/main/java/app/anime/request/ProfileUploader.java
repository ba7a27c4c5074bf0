package app.anime.request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.callbacks.UploadCallback;
import app.config.ApiConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a cropped profile image (icon or header) for a user as a multipart/form-data POST with
 * the fields "uid" and "image". The server answers {"error":bool,"message":...,"url":...}, where
 * "url" is the new image's address.
 *
 * The callback is called once, on the main thread:
 * onUploaded(url) = uploaded and set on the profile; onUploadFailed() = the upload failed;
 * onProfileNotUpdated() = uploaded but the profile was not updated (no "url" in the answer);
 * onError(message) = the server refused the image, with its message (may be null).
 */
public class ProfileUploader {

    /** Paths under ApiConfig.BASE_URL, read when the upload starts. */
    public static final String PROFILE_ICON_UPLOAD_URL = "/v3/users/upload-profile-icon";
    public static final String PROFILE_HEADER_UPLOAD_URL = "/v3/users/upload-header-image";

    public static void uploadProfileImage(Context context, String uploadUrl, String uid, Uri image, UploadCallback callback) {
        final Context appContext = context.getApplicationContext();
        final String url = ApiConfig.BASE_URL + uploadUrl;
        final Handler mainThread = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                int status = send(appContext, connection, uid, image);
                String answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                mainThread.post(() -> deliver(status, answer, callback));
            } catch (IOException | SecurityException exception) {
                Log.e("DCC.Upload", "Upload failed", exception);
                mainThread.post(callback::onUploadFailed);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /** Sends the form and returns the HTTP status of the answer. */
    private static int send(Context context, HttpURLConnection connection, String uid, Uri image) throws IOException {
        String boundary = "----ProfileUploader" + System.currentTimeMillis();
        String fileName = image.getLastPathSegment() == null ? "image.jpg" : image.getLastPathSegment();
        String contentType = context.getContentResolver().getType(image);
        if (contentType == null) contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) contentType = "image/jpeg";

        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        try (InputStream in = context.getContentResolver().openInputStream(image)) {
            if (in == null) throw new IOException("Cannot open " + image);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"uid\"\r\n\r\n"
                        + uid + "\r\n"
                        + "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"image\"; filename=\"" + fileName + "\"\r\n"
                        + "Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                copy(in, out);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection.getResponseCode();
    }

    /** The whole body as UTF-8 text; null when there is none. */
    private static String read(InputStream in) throws IOException {
        if (in == null) return null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            copy(stream, body);
        }
        return body.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }

    /**
     * An answer that is not JSON means the image was not taken; a refusal ("error": true, or a
     * failing status) carries the server's message.
     */
    private static void deliver(int status, String answer, UploadCallback callback) {
        JSONObject response;
        try {
            response = new JSONObject(answer == null ? "" : answer);
        } catch (JSONException exception) {
            Log.e("DCC.Upload", "HTTP " + status + ", not a JSON answer: " + answer);
            callback.onUploadFailed();
            return;
        }
        if (response.optBoolean("error", status < 200 || status >= 300)) {
            callback.onError(response.isNull("message") ? null : response.optString("message"));
            return;
        }
        String imageUrl = response.isNull("url") ? "" : response.optString("url");
        if (imageUrl.isEmpty()) callback.onProfileNotUpdated();
        else callback.onUploaded(Uri.parse(imageUrl));
    }
}
