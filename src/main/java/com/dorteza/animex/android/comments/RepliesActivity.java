/*
 * Shows one main comment above a paged list of its replies, and lets a signed-in user post, edit,
 * like and dislike replies, reply to a reply, and like or dislike the main comment. onCreate binds
 * the views and reads the main comment from the intent extras, or from a JSON extra when the
 * screen is opened from a notification. It then builds a ReplyApi for the comment id and hands it
 * pageListener, whose callbacks append pages, mark the end of the list or report errors. btnSend
 * picks between adding and updating a reply from editingReply and replyToUid, and the result
 * handlers refresh the list. The main comment's like, dislike and reply counts change locally, and
 * the handlers put the updated comment into the result intent so the calling screen can show the
 * new values.
 */
package com.dorteza.animex.android.comments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.anime.request.AuthSession;
import app.models.OperationResult;

import com.sackcentury.shinebuttonlib.ShineButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.dorteza.animex.android.activities.BaseActivity;
import com.dorteza.animex.android.activities.LoginActivity;
import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.comments.adapter.MentionCommentAdapter;
import com.dorteza.animex.android.comments.api.CommentRepository;
import com.dorteza.animex.android.comments.api.ReplyApi;
import com.dorteza.animex.android.comments.contract.RepliesView;
import com.dorteza.animex.android.comments.menus.ReportCommentMenu;
import com.dorteza.animex.android.comments.model.Comment;
import com.dorteza.animex.android.comments.model.Reply;
import com.dorteza.animex.android.comments.viewholder.CommentViewHolder;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.DateTimeHelper;
import com.dorteza.animex.android.utils.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class RepliesActivity extends BaseActivity {

    /**
     * Header views bound in onCreate from the comment row layout ids; they must be bound before
     * loadMainComment fills them.
     */
    public CircleImageView userIcon;
    public TextView usernameText;
    public TextView commentText;
    public TextView publishDateText;
    public TextView repliesCountText;
    public ShineButton likeButton;
    public ShineButton dislikeButton;
    public TextView likesText;
    public TextView dislikesText;
    public ImageView verifiedIcon;
    public ImageButton menuButton;
    public ImageButton replyButton;

    /**
     * Views for the reply list and the composer bar. While sendProgressBar is visible a send is
     * pending, which pageListener, cancelEdit and btnSend all check.
     */
    private ProgressBar loadingProgressBar;
    private TextView noRepliesText;
    private RecyclerView repliesRecyclerView;
    private TextView cancelEditText;
    private CheckBox spoilCheckBox;
    private EditText replyEditText;
    private ImageButton retryButton;
    private ProgressBar sendProgressBar;
    private ImageButton sendButton;
    private TextView replyToText;

    /**
     * Backing data for repliesAdapter; every add, clear or swap here is followed by a notify call
     * on the adapter so the list redraws.
     */
    private ArrayList<Reply> replies = new ArrayList<>();
    private MentionCommentAdapter repliesAdapter;
    /**
     * Created in onCreate only after commentId passes the -1 check, so it stays null when the
     * activity finishes early, which onDestroy allows for.
     */
    private ReplyApi replyRepository;

    // editing purposes
    private int editingPosition = -1;
    /**
     * Non-null only in edit mode; set by onItemAction and cleared by cancelEdit or by
     * onReplyEdited on success.
     */
    private Reply editingReply;

    // replying on a reply purposes
    private String replyToUid;
    /**
     * Set together with replyToUid by onReplyClicked; both are cleared by cancelReplyTo or after a
     * reply posts, and the name is stored on the locally added Reply.
     */
    private String replyToUsername;

    /**
     * Taken from the main comment, or from the "comment_id" extra when opened from a notification;
     * a value of -1 makes onCreate show an error and finish.
     */
    private int commentId;
    private Comment mainComment = null;
    private AuthSession userSession;
    /**
     * Id of the reply to move to the top; -1 means none, and it is only read when
     * isFromNotification is true.
     */
    private int highlightReplyId = -1;

    /**
     * Starts true because onCreate fires the first page request; while it is true the scroll
     * listener asks for no further page.
     */
    private boolean isLoading = true;
    /**
     * Set by showEndOfList and showEmptyState, cleared only by btnRetry; once true, scrolling
     * loads nothing more.
     */
    private boolean isEndReached = false;

    /**
     * True when the intent carries "reply_notification"; it changes where the main comment is
     * parsed from, turns on reply highlighting and sends Back to MainActivity.
     */
    private boolean isFromNotification;

    /**
     * Callbacks that ReplyApi makes after loadReplies. Each one hides the first-load progress bar
     * and clears isLoading, so paging can resume or stop.
     */
    private RepliesView pageListener = new RepliesView() {
        @Override
        public void showReplies(ArrayList<Reply> newVal) {
            isLoading = false;
            if (loadingProgressBar.getVisibility() == View.VISIBLE) {
                loadingProgressBar.setVisibility(View.GONE);
            }
            repliesAdapter.setLoading(false);
            // Each new page is appended to the end of the list, in the order the pages arrive.
            replies.addAll(newVal);
            // move the replies which is notified to the top of the list
            if (isFromNotification && highlightReplyId != -1) {
                // Every reply whose getReplyId matches highlightReplyId is swapped into index 0, and
                // the old first reply takes its slot. For example [a, b, c] with c matching
                // becomes [c, b, a].
                for (int i = 0; i < replies.size(); i++) {
                    if (replies.get(i).getReplyId() == highlightReplyId) {
                        Collections.swap(replies, i, 0);
                    }
                }
            }
            // A full refresh is used because the swap above can move rows outside the newly
            // appended range.
            repliesAdapter.notifyDataSetChanged();

            // A visible send progress bar here means btnSend met the retry button and handed off
            // to btnRetry; now that the list has loaded, btnSend runs again with the text still in
            // the box.
            if (sendProgressBar.getVisibility() == View.VISIBLE) {
                btnSend(null);
            }
        }

        @Override
        public void showEndOfList() {
            // No empty-state text is shown here; only showEmptyState and the removal of the last
            // reply show it.
            if (loadingProgressBar.getVisibility() == View.VISIBLE) {
                loadingProgressBar.setVisibility(View.GONE);
            }
            repliesAdapter.setLoading(false);
            // no more replies to load
            isLoading = false;
            isEndReached = true;
        }

        @Override
        public void showError(String message) {
            isLoading = false;
            // A null message falls back to the generic loading error string.
            ToastUtils.error(getApplicationContext(), message == null ? getString(R.string.error_on_loading) : message).show();
            if (loadingProgressBar.getVisibility() == View.VISIBLE) {
                loadingProgressBar.setVisibility(View.GONE);
            }
            // The retry button is shown only when nothing has loaded. With replies already listed
            // it is hidden, and because isLoading is now false, scrolling to the end asks for the
            // failed page again.
            if (retryButton.getVisibility() == View.VISIBLE && replies.size() > 0) {
                retryButton.setVisibility(View.GONE);
            } else if (replies.size() == 0) {
                retryButton.setVisibility(View.VISIBLE);
            }
            repliesAdapter.setLoading(false);

            // A failure during a pending send would leave the composer disabled behind the
            // progress bar, so it is restored here and the typed text can be sent again.
            if (sendProgressBar.getVisibility() == View.VISIBLE || sendButton.getVisibility() == View.GONE || !replyEditText.isEnabled()) {
                sendProgressBar.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                replyEditText.setEnabled(true);
            }
        }

        @Override
        public void showEmptyState() {
            // Shown when the thread has no replies at all; paging stops and the retry button goes
            // away.
            if (loadingProgressBar.getVisibility() == View.VISIBLE) {
                loadingProgressBar.setVisibility(View.GONE);
            }
            if (retryButton.getVisibility() == View.VISIBLE) {
                retryButton.setVisibility(View.GONE);
            }
            isLoading = false;
            isEndReached = true;
            // The empty-state text is shown only here and in removeComment; btnRetry and
            // onReplyPosted hide it.
            noRepliesText.setVisibility(View.VISIBLE);

            // Same deferred-send resume as in showReplies. An empty thread still lets the
            // pending reply go out.
            if (sendProgressBar.getVisibility() == View.VISIBLE) {
                btnSend(null);
            }
        }
    };

    /**
     * init the main comment and show it to user
     */
    private void loadMainComment() {
        // Any failure (missing extras, a missing JSON key, or no comment built) lands in the
        // catch, which hides the header controls and shows a red error text instead of the
        // comment.
        try {
            Bundle mainCommentBundle = new Bundle();
            mainCommentBundle.putAll(this.getIntent().getExtras());
            // From a notification the comment arrives as a JSON string under
            // "main_comment_object"; otherwise the extras hold the comment's fields directly.
            if (isFromNotification && mainCommentBundle.containsKey("main_comment_object")) {
                String json = mainCommentBundle.getString("main_comment_object");
                // The extra may hold the text "null"; that is treated like a missing value, so
                // mainComment stays null and the exception below fires.
                if (json != null && !json.equals("null")) {
                    JSONObject jbody = new JSONObject(json);
                    // The author fields sit in a nested "user" object and the rest at the top
                    // level; each JSONObject getter throws on a missing key, which the catch
                    // handles.
                    mainComment = new Comment(
                            jbody.getJSONObject("user").getString("uid"),
                            jbody.getJSONObject("user").getString("username"),
                            jbody.getJSONObject("user").getString("profile_icon"),
                            jbody.getJSONObject("user").getBoolean("verified"),
                            jbody.getInt("comment_id"),
                            jbody.getString("body"),
                            jbody.getString("date"),
                            jbody.getBoolean("spoil"),
                            jbody.getBoolean("active"),
                            jbody.getInt("likes"),
                            jbody.getInt("dislikes"),
                            jbody.getBoolean("user_liked"),
                            jbody.getBoolean("user_disliked"),
                            jbody.getInt("replies_count")
                    );
                }
            } else {
                // When the notification JSON is absent, Comment builds itself from the copied
                // extras bundle.
                mainComment = new Comment(mainCommentBundle);
            }
            if (mainComment == null) {
                throw new Exception("No data!");
            }
            // When opened from a notification, onCreate overwrites this value afterwards with the
            // "comment_id" extra.
            commentId = mainComment.getCommentId();

            // One repository instance is captured by both the like and the dislike lambdas below.
            CommentRepository commentRepository = new CommentRepository(getApplicationContext());


            if (mainComment.getProfileIcon() != null) {
                // Picasso shows the profile placeholder until the icon loads; with no icon URL the
                // view keeps its layout default.
                RequestCreator requestCreator = Picasso.get().load(mainComment.getProfileIcon());
                requestCreator.placeholder(R.drawable.ic_profile);
                requestCreator.into(userIcon);
            }

            // A date string containing "GMT" is passed to timeAgo with the flag true; any other
            // date, including null, gets false.
            if (mainComment.getDate() != null && mainComment.getDate().contains("GMT")) {
                String time = DateTimeHelper.timeAgo(getApplicationContext(), mainComment.getDate(), true);
                publishDateText.setText(time);
            } else {
                String time = DateTimeHelper.timeAgo(getApplicationContext(), mainComment.getDate(), false);
                publishDateText.setText(time);
            }
            usernameText.setText(mainComment.getUsername());
            commentText.setText(mainComment.getBody());
            repliesCountText.setText(String.valueOf(mainComment.getRepliesCount()));
            likesText.setText(String.valueOf(mainComment.getLikes()));
            dislikesText.setText(String.valueOf(mainComment.getDislikes()));
            verifiedIcon.setVisibility(mainComment.isVerified() ? View.VISIBLE : View.INVISIBLE);
            likeButton.setChecked(mainComment.isUserLiked());
            dislikeButton.setChecked(mainComment.isUserDisliked());

            // Like reacts to check-state changes while dislike reacts to clicks; both handlers
            // then set the checked state of both buttons from mainComment, so the views follow the
            // model.
            likeButton.setOnCheckStateChangeListener(
                    (view, checked) -> onLikeToggled(commentRepository, view, checked)
            );

            dislikeButton.setOnClickListener(
                    view -> onDislikeToggled(commentRepository, view)
            );

            // The menu is hidden on the user's own comment; onMenuClicked checks the same
            // condition again, so a click does nothing there either.
            if (userSession.getUid() != null && mainComment.getUid().equals(userSession.getUid()))
                menuButton.setVisibility(View.INVISIBLE);

            menuButton.setOnClickListener(
                    view -> onMenuClicked(view)
            );
        } catch (Exception e) {
            // Fallback header: everything but the user views and the comment text is hidden, so
            // none of the handlers can be reached.
            publishDateText.setVisibility(View.GONE);
            likeButton.setVisibility(View.GONE);
            dislikeButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            likesText.setVisibility(View.GONE);
            dislikesText.setVisibility(View.GONE);
            repliesCountText.setVisibility(View.GONE);
            replyButton.setVisibility(View.GONE);
            commentText.setText(getString(R.string.failed_load_the_comment));
            commentText.setTextColor(Color.RED);
        }
    }

    /**
     * Handles the UI work after reply has been added to database
     *
     * @param replyBody    the added reply body
     * @param replyDate    the added reply date
     * @param asyncResult  result object to check if the reply has been added successfully or not
     * @param replyId      the added reply id
     * @param isUserVerify is the user verified or not
     */
    private void onReplyPosted(String replyBody, String replyDate, OperationResult asyncResult, int replyId, boolean isUserVerify) {
        // The composer is restored whatever the outcome, so after a failure the typed text stays
        // there for another try.
        sendProgressBar.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        replyEditText.setEnabled(true);
        if (asyncResult.isSuccess()) {
            replyEditText.setText("");
            // The new reply is inserted at index 0, so it shows at the top. It is built from the
            // session, the server's reply id and verified flag, zero likes and dislikes, and the
            // current spoiler checkbox.
            replies.add(0, new Reply(
                    userSession.getUid(),
                    userSession.getDisplayName(),
                    userSession.getPhotoUrl(),
                    isUserVerify,
                    replyId,
                    replyBody,
                    replyDate,
                    replyToUsername,
                    spoilCheckBox.isChecked(),
                    true,
                    0, 0,
                    false, false
            ));
            repliesAdapter.notifyDataSetChanged();
            if (noRepliesText.getVisibility() == View.VISIBLE)
                noRepliesText.setVisibility(View.GONE);
            // make reply to UI invisible
            replyToText.setVisibility(View.GONE);
            // clear reply to info
            replyToUid = null;
            replyToUsername = null;
            // update the main comment replies & the result intent
            mainComment.setRepliesCount(mainComment.getRepliesCount() + 1);
            repliesCountText.setText(String.valueOf(mainComment.getRepliesCount()));
            // The launching intent is reused as the result, so its original extras travel back
            // together with the updated comment fields.
            Intent resultIntent = this.getIntent();
            resultIntent.putExtras(mainComment.toIntent());
            setResult(RESULT_OK, resultIntent);
        } else {
            ToastUtils.error(
                    getApplicationContext(),
                    asyncResult.getMessage()
            ).show();
        }
    }

    /**
     * Handles the UI work after reply has been edited
     *
     * @param editedBody new reply body
     * @param asyncResult  result object for knowing if the body of the reply updated successfully or not
     * @param editedReplyId the reply id which has been edited
     * @param isUserVerify is the user verified or not
     */
    private void onReplyEdited(String editedBody, OperationResult asyncResult, int editedReplyId, boolean isUserVerify) {
        sendProgressBar.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        replyEditText.setEnabled(true);
        if (asyncResult.isSuccess()) {
            replyEditText.setText("");
            // A reply removed since edit mode began may have moved the row, so it is looked up
            // again by the reply's id. If it is gone, only the edit state is reset.
            editingPosition = -1;
            for (int i = 0; i < replies.size(); i++)
                if (replies.get(i).getReplyId() == editingReply.getReplyId())
                    editingPosition = i;
            if (editingPosition != -1) {
                Reply reply = replies.get(editingPosition);
                // Only the spoiler flag and the body change locally; likes, date and the other
                // fields stay as they were.
                reply.setSpoiler(spoilCheckBox.isChecked());
                reply.setBody(editedBody);
                repliesAdapter.notifyItemChanged(editingPosition);
            }
            // The edit state is cleared even when the row was not found, so the next send adds a
            // new reply.
            editingReply = null;
            editingPosition = -1;
            cancelEditText.setVisibility(View.GONE);
        } else {
            ToastUtils.error(
                    getApplicationContext(),
                    asyncResult.getMessage()
            ).show();
        }
    }

    /**
     * gets called whenever user likes the main comment
     * updates the mainComment object and its views so that the Result Intent Object shows the correct values
     * on the main feed list
     */
    private void onLikeToggled(CommentRepository commentRepository, View view, boolean like) {
        // Example: with 5 likes, 2 dislikes, not liked but disliked, the likes become 6, the
        // dislike is undone (dislikes 1) and liked becomes true; a second tap brings the likes
        // back to 5 and leaves the dislike off.
        if (userSession.isSignedIn()) {
            // toggle the like state
            mainComment.setLikes(
                    mainComment.isUserLiked()
                            ? mainComment.getLikes() - 1 // already liked: undo the like
                            : mainComment.getLikes() + 1

            );

            // Liking removes an existing dislike, so the two flags are never both set by this
            // handler.
            if (!mainComment.isUserLiked() && mainComment.isUserDisliked()) {
                mainComment.setUserDisliked(false);
                mainComment.setDislikes(mainComment.getDislikes() - 1);
            }

            mainComment.setUserLiked(!mainComment.isUserLiked());

            likesText.setText(String.valueOf(mainComment.getLikes()));
            dislikesText.setText(String.valueOf(mainComment.getDislikes()));
            likeButton.setChecked(mainComment.isUserLiked());
            dislikeButton.setChecked(mainComment.isUserDisliked());

            // The request carries the new liked state; onLikeResult writes the result intent only
            // on success.
            commentRepository.likeComment(
                    mainComment.getCommentId(),
                    userSession.getUid(),
                    mainComment.isUserLiked(),
                    result -> onLikeResult(result)
            );
        } else {
            ToastUtils.errorWithDuration(
                    this,
                    getString(R.string.you_have_to_login_first),
                    Toast.LENGTH_LONG
            ).show();
            startActivity(
                    new Intent(this, LoginActivity.class)
            );
            // Unchecks the button so a signed-out user sees no like after being sent to the login
            // screen.
            likeButton.setChecked(false);
        }
    }

    /**
     * gets called whenever user dislikes the main comment
     * updates the mainComment object and its views so that the Result Intent Object shows the correct values
     * on the main feed list
     */
    private void onDislikeToggled(CommentRepository commentRepository, View view) {
        // Mirror of onLikeToggled: with 3 likes, liked, 0 dislikes, a tap sets dislikes to 1,
        // drops the like (likes 2) and marks the comment disliked.
        if (userSession.isSignedIn()) {
            // toggle the dislike state
            mainComment.setDislikes(
                    mainComment.isUserDisliked()
                            ? mainComment.getDislikes() - 1 // already disliked: undo the dislike
                            : mainComment.getDislikes() + 1
            );

            if (!mainComment.isUserDisliked() && mainComment.isUserLiked()) {
                mainComment.setUserLiked(false);
                mainComment.setLikes(mainComment.getLikes() - 1);
            }

            mainComment.setUserDisliked(!mainComment.isUserDisliked());

            likesText.setText(String.valueOf(mainComment.getLikes()));
            dislikesText.setText(String.valueOf(mainComment.getDislikes()));
            likeButton.setChecked(mainComment.isUserLiked());
            dislikeButton.setChecked(mainComment.isUserDisliked());

            commentRepository.dislikeComment(
                    mainComment.getCommentId(),
                    userSession.getUid(),
                    mainComment.isUserDisliked(),
                    result -> onDislikeResult(result)
            );
        } else {
            ToastUtils.errorWithDuration(
                    this,
                    getString(R.string.you_have_to_login_first),
                    Toast.LENGTH_LONG
            ).show();
            startActivity(
                    new Intent(this, LoginActivity.class)
            );
            dislikeButton.setChecked(false);
        }
    }

    /**
     * pop up the report menu if the main comment belongs to another user
     */
    private void onMenuClicked(View view) {
        // A null session uid or the user's own comment means no report menu.
        if (userSession.getUid() != null && !mainComment.getUid().equals(userSession.getUid())) {
            ReportCommentMenu reportCommentMenu = new ReportCommentMenu(
                    this,
                    view,
                    mainComment
            );
            reportCommentMenu.show();
        }
    }

    /**
     * Get result from the request whenever the mainComment like request has been done
     * and then put the mainComment object into the result Intent
     */

    private void onLikeResult(OperationResult asyncResult) {
        // Only logged; failure changes nothing here, and the locally toggled counts stay as they
        // are.
        Log.d(
                "Comments.likes",
                "isUser_liked:" + mainComment.isUserLiked() +
                        "\nsuccess:" + asyncResult.isSuccess() + "\n message:" + asyncResult.getMessage()
        );
        // On success the result intent gets the current mainComment, so the calling list can show
        // the new like state.
        if (asyncResult.isSuccess()) {
            Intent resultIntent = this.getIntent();
            resultIntent.putExtras(mainComment.toIntent());
            setResult(RESULT_OK, resultIntent);
        }
    }

    /**
     * Get result from the request whenever the mainComment dislike request has been done
     * and then put the mainComment object into the result Intent
     */
    private void onDislikeResult(OperationResult asyncResult) {
        Log.d(
                "Comments.dislikes",
                "isUser_disliked:" + mainComment.isUserDisliked() +
                        "\nsuccess:" + asyncResult.isSuccess() + "\n message:" + asyncResult.getMessage()
        );
        // Same as onLikeResult, for the dislike request.
        if (asyncResult.isSuccess()) {
            Intent resultIntent = this.getIntent();
            resultIntent.putExtras(mainComment.toIntent());
            setResult(RESULT_OK, resultIntent);
        }
    }

    /**
     * Shows or hides the spoil views
     *
     * @param isSpoilVisible visibility of the spoil views
     */
    private void setSpoilVisible(boolean isSpoilVisible) {
        // Called from the keyboard visibility listener set in onCreate, so the spoiler checkbox
        // and its label show only while the keyboard is up.
        spoilCheckBox.setVisibility(isSpoilVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.activity_replies_containsSpoil_textView)
                .setVisibility(isSpoilVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Gets called when clicking on cancel edit button
     *
     * @param view the clicked view
     */
    private void cancelEdit(View view) {
        // Ignored while a send is in flight, so a pending edit still finds editingReply and
        // updates its row when the result arrives.
        if (sendProgressBar.getVisibility() == View.VISIBLE)
            return;
        // Clearing editingReply returns btnSend to adding new replies.
        editingPosition = -1;
        editingReply = null;
        replyEditText.setText("");
        cancelEditText.setVisibility(View.GONE);
        // The keyboard is closed through DateTimeHelper, the same helper that opens it in
        // onReplyClicked and onItemAction.
        DateTimeHelper.hideKeyboard(this, replyEditText);
    }

    /**
     * cancel reply to action
     */
    private void cancelReplyTo(View view) {
        // With no reply-to target, the next reply is addressed to the main comment's author.
        replyToUid = null;
        replyToUsername = null;
        replyToText.setVisibility(View.GONE);
    }

    /**
     * The scroll listener passes the layout manager's item count, so setStartFrom receives an item
     * offset: after 20 loaded items the next request starts from 20.
     */
    private void loadPage(final int page) {
        isLoading = true;
        // The adapter's loading state stays on until a pageListener callback turns it off.
        repliesAdapter.setLoading(true);
        replyRepository.setStartFrom(page);
        replyRepository.loadReplies();
    }


    /**
     * Retry button click listener
     *
     * @param view will be the retry button itself
     */
    public void btnRetry(View view) {
        // Starts over from offset 0 with an empty list; isLoading stays true until a pageListener
        // callback arrives, so scrolling can't request a page in the meantime.
        if (retryButton.getVisibility() == View.VISIBLE)
            retryButton.setVisibility(View.GONE);

        replies.clear();
        isEndReached = false;
        isLoading = true;
        repliesAdapter.notifyDataSetChanged();
        loadingProgressBar.setVisibility(View.VISIBLE);
        noRepliesText.setVisibility(View.GONE);
        replyRepository.setStartFrom(0);
        replyRepository.loadReplies();
    }

    /**
     * Gets called when clicking on send button
     *
     * @param view will be the send button itself
     */
    public void btnSend(View view) {
        // A null mainComment means the header failed to load, so nothing is sent.
        if (mainComment == null)
            return;
        // Signed out with text typed, the user gets a toast and the login screen; signed out with
        // an empty box, nothing happens.
        if (userSession.isSignedIn() && userSession.getToken() != null) {
            sendButton.setVisibility(View.GONE);
            sendProgressBar.setVisibility(View.VISIBLE);
            replyEditText.setEnabled(false);
            // api request will be fired after retry has been done
            if (retryButton.getVisibility() == View.VISIBLE) {
                btnRetry(null);
                return;
            }

            final String editedBody = replyEditText.getText().toString().trim();

            // Text that is empty or only whitespace is dropped and the composer is restored
            // without a request.
            if (editedBody.isEmpty()) {
                sendProgressBar.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                replyEditText.setEnabled(true);
                return;
            }

            // The same timestamp goes with the request and onto the locally inserted reply.
            String replyDate = DateTimeHelper.getCurrentTimestamp(true);

            // editingReply non-null means edit mode, and the request targets that reply's
            // getReplyId. Otherwise a new reply is addressed to replyToUid, falling back to the main
            // comment's author.
            if (editingReply == null)
                replyRepository.addReply(
                        editedBody,
                        replyToUid == null ? mainComment.getUid() : replyToUid,
                        replyDate,
                        spoilCheckBox.isChecked(),
                        (result, replyId, isUserVerify) -> onReplyPosted(editedBody, replyDate, result, replyId, isUserVerify)
                );
            else
                replyRepository.updateReply(
                        editingReply.getReplyId(),
                        editedBody,
                        replyDate,
                        spoilCheckBox.isChecked(),
                        (result, id, isUserVerify) -> onReplyEdited(editedBody, result, id, isUserVerify)
                );

        } else if (!replyEditText.getText().toString().trim().isEmpty()) {
            ToastUtils.errorWithDuration(
                    this,
                    getString(R.string.you_have_to_login_first),
                    Toast.LENGTH_LONG
            ).show();
            startActivity(
                    new Intent(this, LoginActivity.class)
            );
        }
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification, Back starts MainActivity and finishes this screen instead of
        // doing the default Back action.
        if (isFromNotification) {
            startActivity(
                    new Intent(this, MainActivity.class)
            );
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replies);

        // bind views
        userIcon = findViewById(R.id.row_comment_user_icon);
        usernameText = findViewById(R.id.row_comment_username);
        commentText = findViewById(R.id.row_comment_the_comment);
        publishDateText = findViewById(R.id.row_comment_text_publish_date);
        repliesCountText = findViewById(R.id.row_comment_replies_count);
        replyButton = findViewById(R.id.row_comment_reply);
        likeButton = findViewById(R.id.row_comment_btn_like);
        dislikeButton = findViewById(R.id.row_comment_btn_dislike);
        likesText = findViewById(R.id.row_comment_text_likes);
        dislikesText = findViewById(R.id.row_comment_text_dislike);
        verifiedIcon = findViewById(R.id.row_comment_icon_verified_account);
        menuButton = findViewById(R.id.row_comment_btn_menu);
        loadingProgressBar = findViewById(R.id.activity_replies_progressBar);
        noRepliesText = findViewById(R.id.activity_replies_noReplies_TextView);
        repliesRecyclerView = findViewById(R.id.activity_replies_recycler_view);
        cancelEditText = findViewById(R.id.activity_replies_cancelEditCommentReply);
        spoilCheckBox = findViewById(R.id.activity_replies_containsSpoil_checkbox);
        replyEditText = findViewById(R.id.activity_replies_replyCommentBox_editText);
        retryButton = findViewById(R.id.activity_replies_btnRetry);
        sendProgressBar = findViewById(R.id.activity_replies_progressBar_AddReply);
        sendButton = findViewById(R.id.activity_replies_btnSend);
        replyToText = findViewById(R.id.activity_replies_replyTo);

        // set layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        repliesRecyclerView.setLayoutManager(linearLayoutManager);

        // Must be set before loadMainComment, which reads it to choose the data source.
        isFromNotification = this.getIntent().hasExtra("reply_notification");

        // Created before loadMainComment, which compares the comment's author with the session
        // uid.
        userSession = new AuthSession();

        // retrieve the main comment data from intent
        loadMainComment();

        if (isFromNotification) {
            // A missing extra becomes -1 and trips the check below. An extra like "42" parses to
            // 42, while text that is not a number makes parseInt throw.
            commentId = Integer.parseInt(
                    this.getIntent().hasExtra("comment_id")
                            ? this.getIntent().getStringExtra("comment_id")
                            : "-1"
            );
            highlightReplyId = Integer.parseInt(
                    this.getIntent().hasExtra("reply_id")
                            ? this.getIntent().getStringExtra("reply_id")
                            : "-1"
            );
        }

        // -1 means no usable comment id, so an error is shown and the activity finishes before any
        // request is made.
        if (commentId == -1) {
            ToastUtils.error(
                    this,
                    getString(R.string.error_happened)
            ).show();
            this.finish();
            return;
        }

        // init the replies api
        replyRepository = new ReplyApi(
                this,
                commentId,
                userSession.getUid()
        );

        // set the adapter for the replies
        repliesAdapter = new MentionCommentAdapter(
                this,
                repliesRecyclerView,
                replies
        ) {

            // super updates the row first; the request then sends the inverse of the disliked
            // argument, and its result is only logged.
            @Override
            protected void toggleDislike(Reply reply, CommentViewHolder holder, int position, boolean disliked) {
                super.toggleDislike(reply, holder, position, disliked);
                replyRepository.dislikeReply(
                        reply.getReplyId(),
                        userSession.getUid(),
                        !disliked,
                        result -> Log.d(
                                "Reply.dislikes",
                                "isUser_disliked:" + !disliked +
                                        "\nsuccess:" + result.isSuccess() + "\n message:" + result.getMessage()
                        )
                );
            }

            @Override
            protected void toggleLike(Reply reply, CommentViewHolder holder, int position, boolean like) {
                // Same pattern as toggleDislike: super updates the row, the request sends the
                // inverse of like, and the result is only logged.
                super.toggleLike(reply, holder, position, like);
                replyRepository.likeReply(
                        reply.getReplyId(),
                        userSession.getUid(),
                        !like,
                        result -> Log.d(
                                "Reply.likes",
                                "isUser_liked:" + !like +
                                        "\nsuccess:" + result.isSuccess() + "\n message:" + result.getMessage()
                        )
                );
            }


            @Override
            public void removeComment(Reply comment) {
                // After super removes the reply, the empty-state text appears when the list is
                // empty and the main comment's count drops by one.
                super.removeComment(comment);
                // Shows the empty-state text once the last reply is gone and takes the reply off
                // the comment's count, which also goes back to the comments screen.
                if (replies.size() < 1)
                    noRepliesText.setVisibility(View.VISIBLE);
                mainComment.setRepliesCount(mainComment.getRepliesCount() - 1);
                repliesCountText.setText(String.valueOf(mainComment.getRepliesCount()));
                setResult(RESULT_OK, getIntent().putExtras(mainComment.toIntent()));
            }

            @Override
            protected void onReplyClicked(Reply comment) {
                super.onReplyClicked(comment);
                // Sets the reply-to target: the label shows the name, tapping the label calls
                // cancelReplyTo, and btnSend addresses the reply to this uid.
                replyToText.setVisibility(View.VISIBLE);
                replyToText.setText(
                        String.format(
                                "%s %s",
                                getString(R.string.reply_to), comment.getUsername()
                        )
                );
                replyToUid = comment.getUid();
                replyToUsername = comment.getUsername();
                DateTimeHelper.showKeyboard(RepliesActivity.this, replyEditText);
            }

            @Override
            public void onItemAction(Reply comment, int position) {
                // Enters edit mode. onReplyEdited finds the row to refresh in place by the reply's
                // id.
                editingReply = comment;
                // The position is kept, but onReplyEdited looks the row up again by id before
                // changing it.
                editingPosition = position;
                replyEditText.setText(comment.getBody());
                // The checkbox takes the reply's current flag, so an edit keeps the spoiler
                // marking unless the user changes it.
                spoilCheckBox.setChecked(comment.isSpoiler());
                DateTimeHelper.showKeyboard(RepliesActivity.this, replyEditText);
                cancelEditText.setVisibility(View.VISIBLE);
            }
        };
        repliesRecyclerView.setAdapter(repliesAdapter);

        // fetch replies for the comment and add scroll listeners
        replyRepository.setStartFrom(0);
        // The listener is set before the first loadReplies, so the first page's callback has
        // somewhere to go.
        replyRepository.setRepliesListener(pageListener);
        replyRepository.loadReplies();

        // show or hide the spoil views whenever the listener reports a change
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(this, visible -> setSpoilVisible(visible));

        repliesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page once the last visible position is the final item: with 20
                // items and position 19 visible, 20 equals 20 and loadPage(20) runs, unless a load
                // is pending or the end was reached.
                final int lastItem = linearLayoutManager.getItemCount();
                final int currentTotalCount = linearLayoutManager.findLastVisibleItemPosition() + 1;
                if (!isLoading && !isEndReached && lastItem == currentTotalCount)
                    loadPage(lastItem);
            }
        });
        // add cancel edit reply method
        cancelEditText.setOnClickListener(view -> cancelEdit(view));
        // add cancel replying to specific comment
        replyToText.setOnClickListener(view -> cancelReplyTo(view));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending page load is cancelled only when one is in flight; replyRepository is null if
        // onCreate finished early.
        if (isLoading && replyRepository != null)
            replyRepository.cancelRequest();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar Up button goes through onBackPressed, so the notification case also opens
        // MainActivity.
        onBackPressed();
        return true;
    }
}
