package com.dorteza.animex.android.comments.api;

import android.content.Context;

import app.config.ApiConfig;
import app.callbacks.ItemCallback;
import app.models.OperationResult;
import app.anime.request.AuthSession;
import app.net.json.JsonRequest;

import com.android.volley.Request;
import com.dorteza.animex.android.comments.contract.CommentCallback;
import com.dorteza.animex.android.comments.contract.CommentsView;
import com.dorteza.animex.android.comments.model.Comment;
import com.dorteza.animex.android.gp2.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the /v4/comments/ endpoint, where the "action" query parameter selects the operation.
 * It holds the paging and filter state used by loadComments, so one instance serves one list.
 */
public class CommentRepository {
    private final Context context;
    private String episodeNumber;
    private int offset;
    /**
     * Sent with every loadComments call unless setOrder replaces it.
     */
    private String order = "top";
    private String primaryKey;
    private String uid;
    /**
     * Only the latest loadComments request is kept here. Add, like, delete and other requests are
     * never tracked or cancellable.
     */
    private JsonRequest currentRequest;
    private CommentsView view;

    public CommentRepository(Context context) {
        this.context = context;
    }

    /**
     * This static method creates an instance of {@link CommentRepository}.
     *
     * @param context Context used for the requests
     */
    public static CommentRepository create(Context context) {
        return new CommentRepository(context);
    }

    /**
     * This method, adds comment to the episode. <br>
     * <p>
     * Before using, make sure you have set primary key.
     *
     * @param uid           {@link AuthSession#getUid()}
     * @param episodeNumber Sent only when it is not null.
     * @param body          The comment body
     * @param date          The date of the time the comment is posted.
     * @param isSpoil       Whether the comment is hidden or not.
     * @param callback      {@link CommentCallback#onResult(OperationResult, Comment)} will be notified with {@link OperationResult} object.
     */
    public void addComment(String uid, String episodeNumber, String body, String date, boolean isSpoil, final CommentCallback callback) {
        // Both error paths report a null comment, so callers must check the result before using
        // it.
        JsonRequest req = JsonRequest.newRequest(context, Request.Method.POST, ApiConfig.BASE_URL + "/v4/comments/", new JsonRequest.JsonCallback() {
            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onResult(new OperationResult(false, message), null);
            }

            @Override
            public void onFailure(Exception error) {
                error.printStackTrace();
                callback.onResult(new OperationResult(false, error.getMessage()), null);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject comment = response.getJSONObject("comment");
                    JSONObject user = comment.getJSONObject("user");
                    // The author's uid, name and photo come from the local session, not the
                    // response. Only "verified" is read from the returned user object.
                    AuthSession auth = new AuthSession();

                    // Any missing key throws JSONException, which is reported below as a read
                    // failure with a null comment.
                    Comment resultComment = new Comment(auth.getUid(),
                            auth.getDisplayName(),
                            auth.getPhotoUrl(),
                            user.getBoolean("verified"),
                            comment.getInt("comment_id"),
                            comment.getString("body"),
                            comment.getString("date"),
                            comment.getBoolean("spoil"),
                            comment.getBoolean("active"),
                            comment.getInt("likes"),
                            comment.getInt("dislikes"),
                            comment.getBoolean("user_liked"),
                            comment.getBoolean("user_disliked"),
                            comment.getInt("replies_count"));

                    // optString yields "" when the server sends no message.
                    callback.onResult(new OperationResult(true, response.optString("message")),
                            resultComment);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(new OperationResult(false, context.getString(R.string.failed_in_reading_data)), null);
                }
            }
        });

        req.putQueryParam("action", "insert");
        req.putBodyParam("uid", uid);
        // Sent as-is, even if setPrimaryKey was never called. This method does not check it.
        req.putBodyParam("primary_key", primaryKey);
        req.putBodyParam("body", body);
        req.putBodyParam("date", date);
        req.putBodyParam("spoil", isSpoil);

        if (episodeNumber != null)
            req.putBodyParam("episode_number", episodeNumber);

        req.send();
    }

    /**
     * Cancels the current request of <code>loadComments()</code>
     */
    public void cancel() {
        // Does nothing before the first loadComments call.
        if (currentRequest != null) {
            currentRequest.cancel();
        }
    }

    /**
     * Tries to delete specified comment <code>commentId</code>.
     */
    public void deleteComment(int commentId, ItemCallback callback) {
        // The comment id goes in the query string of a DELETE; no uid is sent.
        JsonRequest req = JsonRequest.newRequest(context, Request.Method.DELETE, ApiConfig.BASE_URL + "/v4/comments/", new JsonRequest.JsonCallback() {
            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onItem(new OperationResult(false, message));
            }

            @Override
            public void onFailure(Exception error) {
                error.printStackTrace();
                callback.onItem(new OperationResult(false, error.getMessage()));
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onItem(new OperationResult(true, response.optString("message")));
            }
        });

        req.putQueryParam("action", "delete_comment");
        req.putQueryParam("comment_id", commentId);

        req.send();
    }

    /**
     * Increments or decrements the number of the dislikes for specified comment
     *
     * @param commentId  Desired comment to be disliked.
     * @param uid        {@link AuthSession#getUid()}
     * @param isDisliked Whether increments or decrements.
     * @param callback   {@link ItemCallback#onItem(OperationResult)} will be notified when the result has been received.
     */
    public void dislikeComment(int commentId, String uid, boolean isDisliked, final ItemCallback callback) {
        // The direction of the count change is taken from isDisliked as given. Nothing here
        // compares it with the comment's current state.
        JsonRequest req = JsonRequest.newRequest(context, Request.Method.POST, ApiConfig.BASE_URL + "/v4/comments/", new JsonRequest.JsonCallback() {
            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onItem(new OperationResult(false, message));
            }

            @Override
            public void onFailure(Exception error) {
                callback.onItem(new OperationResult(false, error.getMessage()));
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onItem(new OperationResult(true, response.optString("message")));
            }
        });

        req.putQueryParam("action", "dislikes");
        req.putBodyParam("comment_id", commentId);
        req.putBodyParam("uid", uid);
        req.putBodyParam("is_user_disliked", isDisliked);

        req.send();
    }

    /**
     * Increments or decrements the number of the likes for specified comment
     *
     * @param commentId Desired comment to be liked.
     * @param uid       {@link AuthSession#getUid()}
     * @param isLiked   Whether increments or decrements.
     * @param callback  {@link ItemCallback#onItem(OperationResult)} will be notified when the result has been received.
     */
    public void likeComment(int commentId, String uid, boolean isLiked, final ItemCallback callback) {

        // Same shape as dislikeComment, with "likes" and is_user_liked.
        JsonRequest req = JsonRequest.newRequest(context, Request.Method.POST, ApiConfig.BASE_URL + "/v4/comments/", new JsonRequest.JsonCallback() {
            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onItem(new OperationResult(false, message));
            }

            @Override
            public void onFailure(Exception error) {
                callback.onItem(new OperationResult(false, error.getMessage()));
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onItem(new OperationResult(true, response.optString("message")));
            }
        });

        req.putQueryParam("action", "likes");
        req.putBodyParam("comment_id", commentId);
        req.putBodyParam("uid", uid);
        req.putBodyParam("is_user_liked", isLiked);

        req.send();
    }

    /**
     * The selected comment will be reported.
     *
     * @param commentId Which comment to report.
     * @param callback  {@link ItemCallback#onItem(OperationResult)} will be notified when the result has been received.
     */
    public void reportComment(int commentId, final ItemCallback callback) {
        JsonRequest req = JsonRequest.newRequest(context, Request.Method.POST, ApiConfig.BASE_URL + "/v4/comments/", new JsonRequest.JsonCallback() {
            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onItem(new OperationResult(false, message));
            }

            @Override
            public void onFailure(Exception error) {
                callback.onItem(new OperationResult(false, error.getMessage()));
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onItem(new OperationResult(true, response.optString("message")));
            }
        });

        req.putQueryParam("action", "report");
        req.putBodyParam("comment_id", commentId);

        // reported_by is added only for a signed-in session. Otherwise the report carries just
        // comment_id.
        AuthSession auth = new AuthSession();
        if (auth.isSignedIn()) {
            req.putBodyParam("reported_by", auth.getUid());
        }

        req.send();
    }

    /**
     * Loads up the existing comments to the view. <br>
     * This method should be called after the {@link CommentsView} is attached to the object.
     */
    public void loadComments() {
        // Callbacks call view directly, so setView must come first or a response will hit a null
        // view.
        JsonRequest req = JsonRequest.newRequest(context, Request.Method.GET, ApiConfig.BASE_URL + "/v4/comments/", new JsonRequest.JsonCallback() {
            @Override
            public void onApiError(JSONObject response, String errorMessage) {
                view.showError(errorMessage);
            }

            @Override
            public void onFailure(Exception error) {
                view.showError(error.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("data");
                    // The offset check must come before the empty check. With offset 20 and empty
                    // data the user sees end of list; with offset 0 they see the empty state.
                    if (offset > 0 && array.length() < 1) {
                        view.showEndOfList();
                        return;
                    }

                    if (array.length() < 1) {
                        view.showEmptyState();
                        return;
                    }
                    ArrayList<Comment> comments = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        JSONObject user = object.getJSONObject("user");

                        // profile_icon is stored raw; getProfileIcon later maps "null" and
                        // "default". One item with a missing field aborts the whole page.
                        comments.add(new Comment(user.getString("uid"),
                                user.getString("username"),
                                user.getString("profile_icon"),
                                user.getBoolean("verified"),

                                object.getInt("comment_id"),
                                object.getString("body"),
                                object.getString("date"),
                                object.getBoolean("spoil"),
                                object.getBoolean("active"),

                                object.getInt("likes"),
                                object.getInt("dislikes"),
                                object.getBoolean("user_liked"),
                                object.getBoolean("user_disliked"),
                                object.getInt("replies_count")));
                    }

                    view.showComments(comments);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // No partial list is shown; the whole page is reported as unreadable.
                    view.showError(context.getString(R.string.failed_in_reading_data));
                }
            }
        });

        req.putQueryParam("action", "get");
        req.putQueryParam("primary_key", primaryKey);
        req.putQueryParam("order", order);
        // start_from is the number of results to skip. offset is not advanced after a page loads,
        // so the caller must call setOffset before loading the next page.
        req.putQueryParam("start_from", offset);
        // Stored before sending so that cancel() can reach it. A new call replaces the reference
        // without cancelling the earlier request.
        this.currentRequest = req;

        if (episodeNumber != null) {
            currentRequest.putQueryParam("episode_number", episodeNumber);
        }

        if (uid != null) {
            currentRequest.putQueryParam("uid", uid);
        }

        currentRequest.send();

    }

    /**
     * Sets the episode number sent by <code>loadComments()</code> when it is not null.
     *
     * @param episodeNumber the episode number
     */
    public void setEpisodeNumber(String episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    /**
     * You should assign this value of the repository if you intend to use <code>loadComments()</code>
     * or <code>addComment()</code>.
     *
     * @param primaryKey anything to be used a primary key.
     */
    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * You should assign view to the repository if you intend to use <code>loadComments()</code>
     *
     * @param view {@link CommentsView}
     */
    public void setView(CommentsView view) {
        this.view = view;

    }

    /**
     * Orders the arranged comments in the specified order, which is <code>order</code>. <br>
     * This method is needed to be called just before calling <code>loadComments()</code> <br>
     * <p>
     * By default the order sets to <code>top</code>.
     *
     * @param order the order of the comments
     */
    public void setOrder(String order) {
        this.order = order;
    }

    /**
     * Sets the number to the repository to use as an offset for the <code>loadComments()</code> method.
     *
     * @param offset number of results to skip to.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Sets the user id sent by <code>loadComments()</code> when it is not null.
     *
     * @param uid {@link AuthSession#getUid()}
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Edits, updates the existing comment specified by <code>commentId</code>
     *
     * @param commentId  Existing comment ID
     * @param body       The comment body.
     * @param updateDate The date for updation.
     * @param isSpoil    Whether the comment is hidden or not.
     * @param callback   {@link CommentCallback#onResult(OperationResult, Comment)}. The comment passed will be <code>null</code>
     */
    public void updateComment(int commentId, String body, String updateDate, boolean isSpoil, final CommentCallback callback) {
        // Success also passes a null comment, so the caller must apply body and spoiler changes to
        // its own copy.
        JsonRequest req = JsonRequest.newRequest(context, Request.Method.PUT, ApiConfig.BASE_URL + "/v4/comments/", new JsonRequest.JsonCallback() {
            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onResult(new OperationResult(false, message), null);
            }

            @Override
            public void onFailure(Exception error) {
                callback.onResult(new OperationResult(false, error.getMessage()), null);
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onResult(new OperationResult(true, response.optString("message")),
                        null);
            }
        });
        // The id travels in the query string, while the edited fields go in the body.
        req.putQueryParam("action", "update_comment");
        req.putQueryParam("comment_id", commentId);

        req.putBodyParam("body", body);
        req.putBodyParam("updated_at", updateDate);
        req.putBodyParam("spoil", isSpoil);

        req.send();
    }

}
