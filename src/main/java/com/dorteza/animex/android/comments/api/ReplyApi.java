/*
 * Wraps the replies endpoint at ApiConfig.BASE_URL + "/v4/comments/replies" with one method per
 * operation: insert, update, delete, like, dislike, report and a paged list fetch. Each method
 * builds a JsonRequest with an anonymous JsonCallback, names the operation in the "action" query
 * parameter, adds its own parameters and sends it. Results come back through callbacks, not return
 * values. The write operations report an OperationResult whose message is the server's "message",
 * the API error text or the exception message. loadReplies reads instance state instead
 * (commentId, uid, startFrom, repliesListener), so setRepliesListener must be called before it and
 * setStartFrom before each later page.
 */
package com.dorteza.animex.android.comments.api;

import android.content.Context;

import app.config.ApiConfig;
import app.callbacks.ItemCallback;
import app.models.OperationResult;
import app.anime.request.AuthSession;
import app.net.json.JsonRequest;

import com.android.volley.Request;
import com.dorteza.animex.android.comments.contract.RepliesView;
import com.dorteza.animex.android.comments.contract.ReplyCallback;
import com.dorteza.animex.android.comments.model.Reply;
import com.dorteza.animex.android.gp2.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyApi {
    private final Context context;
    /**
     * Set only by the three-argument constructor; addReply and loadReplies read commentId, and
     * addReply sends uid, while the other operations take their ids as arguments. startFrom is the
     * paging start sent by loadReplies, and 0 marks the first page.
     */
    private int commentId, startFrom;
    private String uid;
    /**
     * Holds only the request started by loadReplies, so cancelRequest cannot reach any other
     * operation.
     */
    private JsonRequest currentRequest;
    private RepliesView repliesListener;
    
    public ReplyApi(Context context, int commentId, String uid) {
        this.context = context;
        this.commentId = commentId;
        this.uid = uid;
    }
    
    /**
     * Leaves commentId at 0 and uid null, which is enough for calls keyed only by a reply id, such
     * as deleteReply and reportReply.
     */
    public ReplyApi(Context context) {
        this.context = context;
    }
    
    public static ReplyApi create(Context context) {
        return new ReplyApi(context);
    }
    
    /**
     * Posts a new reply to the comment given at construction, with the stored uid as author. On
     * success the callback gets the new reply_id and the server's verified flag. On any failure it
     * gets -1 and false, so callers can test the id.
     */
    public void addReply(String replyBody,
                         String uidReplyTo,
                         String date,
                         boolean isSpoiler,
                         ReplyCallback callback) {
        JsonRequest request
                = JsonRequest.newRequest(context, Request.Method.POST, ApiConfig.BASE_URL + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A missing comment_reply object, reply_id or verified field throws
                    // JSONException, which is reported as a read failure with the localized
                    // message; "message" itself is optional.
                    JSONObject data = response.getJSONObject("comment_reply");
                    callback.onResult(new OperationResult(true, data.optString("message")), data.getInt("reply_id"), data.getBoolean("verified"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(new OperationResult(false, context.getString(R.string.failed_in_reading_data)), -1, false);
                }
            }
            
            @Override
            public void onApiError(JSONObject error, String msg) {
                callback.onResult(new OperationResult(false, msg), -1, false);
            }
            
            @Override
            public void onFailure(Exception ex) {
                callback.onResult(new OperationResult(false, ex.getMessage()), -1, false);
            }
        });
        // The action goes in the query string and the reply content goes in the body, all to the
        // same URL the other operations use.
        request.putQueryParam("action", "insert");
        request.putBodyParam("uid", uid);
        request.putBodyParam("uid_reply_to", uidReplyTo);
        request.putBodyParam("body", replyBody);
        request.putBodyParam("date", date);
        request.putBodyParam("spoil", isSpoiler);
        request.putBodyParam("comment_id", commentId);
        request.send();
    }
    
    /**
     * Cancels only the most recent loadReplies request. Calling it before any load does nothing.
     */
    public void cancelRequest() {
        if (currentRequest != null) {
            currentRequest.cancel();
        }
    }
    
    /**
     * Sends a DELETE with both the action and reply_id in the query string and no body parameters.
     * On success the callback gets the server message.
     */
    public void deleteReply(int replyId, ItemCallback callback) {
        JsonRequest request
                = JsonRequest.newRequest(context, Request.Method.DELETE, ApiConfig.BASE_URL + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onItem(new OperationResult(true, response.optString("message")));
            }
            
            @Override
            public void onApiError(JSONObject error, String msg) {
                callback.onItem(new OperationResult(false, msg));
            }
            
            @Override
            public void onFailure(Exception ex) {
                ex.printStackTrace();
                callback.onItem(new OperationResult(false, ex.getMessage()));
            }
        });
        request.putQueryParam("action", "delete_reply");
        request.putQueryParam("reply_id", replyId);
        request.send();
    }
    
    /**
     * Sends isUserDisliked unchanged as is_user_disliked. The method keeps no like or dislike
     * state of its own, so the caller's value is exactly what is sent.
     */
    public void dislikeReply(int replyId, String uid, boolean isUserDisliked, ItemCallback callback) {
        JsonRequest request
                = JsonRequest.newRequest(context, Request.Method.POST, ApiConfig.BASE_URL + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onItem(new OperationResult(true, jsonObject.optString("message")));
            }
            
            @Override
            public void onApiError(JSONObject error, String msg) {
                callback.onItem(new OperationResult(false, msg));
            }
            
            @Override
            public void onFailure(Exception exception) {
                callback.onItem(new OperationResult(false, exception.getMessage()));
            }
        });
        request.putQueryParam("action", "dislikes");
        request.putBodyParam("reply_id", replyId);
        request.putBodyParam("uid", uid);
        request.putBodyParam("is_user_disliked", isUserDisliked);
        request.send();
    }
    
    /**
     * Mirrors dislikeReply with action "likes" and is_user_liked, and passes the caller's flag
     * through unchanged.
     */
    public void likeReply(int replyId, String uid, boolean isUserLiked, ItemCallback callback) {
        JsonRequest request
                = JsonRequest.newRequest(context, Request.Method.POST, ApiConfig.BASE_URL + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onItem(new OperationResult(true, jsonObject.optString("message")));
            }
            
            @Override
            public void onApiError(JSONObject error, String msg) {
                callback.onItem(new OperationResult(false, msg));
            }
            
            @Override
            public void onFailure(Exception exception) {
                callback.onItem(new OperationResult(false, exception.getMessage()));
            }
        });
        request.putQueryParam("action", "likes");
        request.putBodyParam("reply_id", replyId);
        request.putBodyParam("uid", uid);
        request.putBodyParam("is_user_liked", isUserLiked);
        request.send();
    }
    
    /**
     * Unlike the other operations, it takes no uid and reads the reporter from a new AuthSession.
     */
    public void reportReply(int replyId, ItemCallback callback) {
        JsonRequest request
                = JsonRequest.newRequest(context, Request.Method.POST, ApiConfig.BASE_URL + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onItem(new OperationResult(true, jsonObject.optString("message")));
            }
            
            @Override
            public void onApiError(JSONObject error, String msg) {
                callback.onItem(new OperationResult(false, msg));
            }
            
            @Override
            public void onFailure(Exception exception) {
                callback.onItem(new OperationResult(false, exception.getMessage()));
            }
        });
        request.putQueryParam("action", "report");
        request.putBodyParam("reply_id", replyId);
        // reported_by is added only when a session is signed in; otherwise the report carries just
        // reply_id.
        AuthSession authSession = new AuthSession();
        if (authSession.isSignedIn()) {
            request.putBodyParam("reported_by", authSession.getUid());
        }
        request.send();
    }
    
    /**
     * Fetches one page of replies for commentId starting at startFrom, and gives repliesListener
     * exactly one of showEndOfList, showEmptyState, showReplies or showError. If no listener is
     * set, it throws NullPointerException before any network work.
     */
    public void loadReplies() throws NullPointerException {
        Objects.requireNonNull(repliesListener, "onRequestRepliesListener is null !");
        JsonRequest request
                = JsonRequest.newRequest(context, Request.Method.GET, ApiConfig.BASE_URL + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject jsonObject = response.getJSONObject("data");
                    JSONArray array = jsonObject.getJSONArray("replies");
                    // An empty page after the first means the list has run out, and an empty first
                    // page means there are no replies. Example: startFrom 20 with zero entries
                    // calls showEndOfList, while startFrom 0 with zero entries calls
                    // showEmptyState. The order matters because the second check would also match
                    // the first case.
                    if (startFrom > 0 && array.length() < 1) {
                        repliesListener.showEndOfList();
                        return;
                    }
                    if (array.length() < 1) {
                        repliesListener.showEmptyState();
                        return;
                    }
                    ArrayList<Reply> replies = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject reply = array.getJSONObject(i);
                        // Every field except "mentioned" is required. One malformed entry throws
                        // JSONException and replaces the whole page with showError; that entry is
                        // not simply skipped.
                        JSONObject author = reply.getJSONObject("user");
                        replies.add(new Reply(author.getString("uid"),
                                author.getString("username"),
                                author.getString("profile_icon"),
                                author.getBoolean("verified"),
                                reply.getInt("reply_id"),
                                reply.getString("body"),
                                reply.getString("date"),
                                reply.optString("mentioned"),
                                reply.getBoolean("spoil"),
                                reply.getBoolean("active"),
                                reply.getInt("likes"),
                                reply.getInt("dislikes"),
                                reply.getBoolean("user_liked"),
                                reply.getBoolean("user_disliked")));
                    }
                    repliesListener.showReplies(replies);
                } catch (JSONException e) {
                    e.printStackTrace();
                    repliesListener.showError(context.getString(R.string.failed_in_reading_data));
                }
            }
            
            @Override
            public void onApiError(JSONObject error, String msg) {
                repliesListener.showError(msg);
            }
            
            @Override
            public void onFailure(Exception ex) {
                repliesListener.showError(ex.getMessage());
            }
        });
        request.putQueryParam("action", "get");
        request.putQueryParam("comment_id", commentId);
        request.putQueryParam("start_from", startFrom);
        // Stored before sending so that cancelRequest can reach it. Each load replaces the
        // previous reference.
        currentRequest = request;
        // uid is optional in the query; when it is null it is left out entirely instead of being
        // sent.
        if (uid != null) {
            currentRequest.putQueryParam("uid", uid);
        }
        currentRequest.send();
    }
    
    public void setRepliesListener(RepliesView repliesListener) {
        this.repliesListener = repliesListener;
    }
    
    /**
     * The caller advances this between pages. loadReplies reads it both for the query and to tell
     * an ended list from an empty one.
     */
    public void setStartFrom(int startFrom) {
        this.startFrom = startFrom;
    }
    
    /**
     * Sends a PUT with reply_id in the query, and the new body, update timestamp and spoiler flag
     * in the body. The callback always gets the passed replyId back, with false for the flag, on
     * success or failure, so the result can be matched to the reply on screen.
     */
    public void updateReply(int replyId, String replyBody, String replyUpdatedDate, boolean isSpoiler, ReplyCallback callback) {
        JsonRequest request
                = JsonRequest.newRequest(context, Request.Method.PUT, ApiConfig.BASE_URL + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onResult(new OperationResult(true, response.optString("message")), replyId, false);
            }
            
            @Override
            public void onApiError(JSONObject error, String msg) {
                callback.onResult(new OperationResult(false, msg), replyId, false);
            }
            
            @Override
            public void onFailure(Exception ex) {
                callback.onResult(new OperationResult(false, ex.getMessage()), replyId, false);
            }
        });
        request.putQueryParam("action", "update_reply");
        request.putQueryParam("reply_id", replyId);
        request.putBodyParam("body", replyBody);
        request.putBodyParam("updated_at", replyUpdatedDate);
        request.putBodyParam("spoil", isSpoiler);
        request.send();
    }
}
