/*
 * Shows the comment thread for one anime episode, loading it page by page through a
 * CommentRepository and letting a signed-in user post, edit and vote on comments or open a
 * comment's replies. onCreate reads the anime and episode from the launching intent, configures
 * the repository and triggers the first load; results come back through loadListener, which
 * appends to the list shared with the adapter. The flags loading and endReached are shared by the
 * scroll listener, the reload paths and btnSend, so no second page or post starts while a load is
 * running. A send started while a reload is pending is parked with the send progress bar visible,
 * and the load callbacks then finish or abandon it. Replies open in a separate screen whose result
 * replaces the matching row here.
 */
package com.dorteza.animex.android.comments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.models.AnimeModel;
import app.models.OperationResult;
import app.anime.request.AuthSession;

import com.dorteza.animex.android.activities.LoginActivity;
import com.dorteza.animex.android.activities.BaseActivity;
import com.dorteza.animex.android.comments.adapter.CommentAdapter;
import com.dorteza.animex.android.comments.api.CommentRepository;
import com.dorteza.animex.android.comments.contract.CommentsView;
import com.dorteza.animex.android.comments.model.Comment;
import com.dorteza.animex.android.comments.viewholder.CommentViewHolder;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.DateTimeHelper;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Objects;

/**
 * - displaying comments
 * - insert comment
 * - edit comment
 * - updating comment's upvote & downvote
 */
public class CommentsActivity extends BaseActivity {

    //XML components
    private ProgressBar loadingProgress, sendProgress;
    private RecyclerView recyclerView;
    private EditText commentInput;
    private ImageButton retryButton, sendButton;
    private TextView noCommentsView, cancelEditView;
    private CheckBox spoilerCheckBox;
    private SwipeRefreshLayout refreshLayout;

    // Data
    private CommentRepository api;
    /**
     * animeId is the anime's slug and must be non-empty, or onCreate closes the screen;
     * episodeNumber is read as an extra and passed to the repository as it is, even when the extra
     * is absent.
     */
    private String animeId, episodeNumber;
    private AuthSession userSession;
    /**
     * The same list instance is handed to the adapter, so every change here must be followed by an
     * adapter notify call for the rows to update.
     */
    private ArrayList<Comment> comments = new ArrayList<>();

    // Other
    private CommentAdapter adapter;
    /**
     * A non-null editingComment means edit mode: btnSend then updates this comment instead of
     * adding a new one.
     */
    private Comment editingComment;
    private int editPosition = -1;
    /**
     * loading starts true because onCreate begins the first load at once; it blocks paging,
     * pull-to-refresh and sending until a load callback clears it. endReached stays true after the
     * end or empty callback until a reload resets it.
     */
    private boolean loading = true, endReached = false;
    /**
     * Holds one of "desc", "asc" or "top", the values the options menu passes to reloadWithSort.
     */
    private String sortOrder = "desc";


    /**
     * - in case we are currently on edit mode and we want to cancel it
     *
     * @param v:cancelEditView
     */
    private void onCancelEdit(View v) {
        // Cancelling is ignored while a send is in flight, so editingComment stays set until
        // onCommentEdited has used it.
        if (sendProgress.getVisibility() == View.VISIBLE) return;
        editPosition = -1;
        editingComment = null;
        commentInput.setText("");
        cancelEditView.setVisibility(View.GONE);
        DateTimeHelper.hideKeyboard(this, commentInput);
    }

    /**
     * display[Hide/Show] spoiler checkbox and spoiler text
     */
    private void setSpoilerVisible(boolean spoilerVisible) {
        int setVisibilityTo = spoilerVisible ? View.VISIBLE : View.GONE;
        spoilerCheckBox.setVisibility(setVisibilityTo);
        findViewById(R.id.comments_activity_contains_spoil_text_view).setVisibility(setVisibilityTo);
    }

    /**
     * Receives the repository's load results; every callback hides the spinners and sets loading
     * to false, and a page is only appended, so reload paths must clear the list first.
     */
    private final CommentsView loadListener = new CommentsView() {
        @Override
        public void showComments(ArrayList<Comment> commentsList) {
            loading = false;

            if (loadingProgress.getVisibility() == View.VISIBLE) {
                loadingProgress.setVisibility(View.GONE);
            }

            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }

            adapter.setLoadingMore(false);

            comments.addAll(commentsList);
            adapter.notifyDataSetChanged();

            // A visible send progress bar here means btnSend started a retry before posting (see
            // btnSend), so the send resumes now that comments are loaded.
            if (sendProgress.getVisibility() == View.VISIBLE) {
                btnSend(null);
            }

        }

        @Override
        public void showError(String message) {
            loading = false;

            // A null message falls back to the generic loading error text.
            ToastUtils.normal(getApplicationContext(), message == null ? getString(R.string.error_on_loading) : message).show();

            if (loadingProgress.getVisibility() == View.VISIBLE) {
                loadingProgress.setVisibility(View.GONE);
            }

            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }

            // The retry button is only wanted when nothing is listed; a failed next page keeps the
            // existing comments and hides it.
            if (retryButton.getVisibility() == View.VISIBLE && comments.size() > 0) {
                retryButton.setVisibility(View.GONE);
            } else if (comments.size() == 0) {
                retryButton.setVisibility(View.VISIBLE);
            }

            adapter.setLoadingMore(false);

            // A send that was waiting for this load is abandoned and the input is unlocked so the
            // user can try again.
            if (sendProgress.getVisibility() == View.VISIBLE || sendButton.getVisibility() == View.GONE || !commentInput.isEnabled()) {
                sendProgress.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                commentInput.setEnabled(true);
            }
        }

        // No items arrive with this callback; endReached stops the scroll listener from asking for
        // more pages.
        @Override
        public void showEndOfList() {
            if (loadingProgress.getVisibility() == View.VISIBLE) {
                loadingProgress.setVisibility(View.GONE);
            }

            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }

            adapter.setLoadingMore(false);

            loading = false;
            endReached = true;
        }

        @Override
        public void showEmptyState() {
            if (loadingProgress.getVisibility() == View.VISIBLE) {
                loadingProgress.setVisibility(View.GONE);
            }

            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }

            if (retryButton.getVisibility() == View.VISIBLE) {
                retryButton.setVisibility(View.GONE);
            }

            // endReached is set as well so scrolling an empty list never requests a next page.
            loading = false;
            endReached = true;
            noCommentsView.setVisibility(View.VISIBLE);

            // As in showComments, a parked send continues, now posting into an empty list.
            if (sendProgress.getVisibility() == View.VISIBLE) {
                btnSend(null);
            }
        }
    };


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        //initialize views
        recyclerView = findViewById(R.id.comments_recycler_view);
        commentInput = findViewById(R.id.comments_activity_edit_text_comment);
        loadingProgress = findViewById(R.id.activity_comments_progressBar_loadingComments);
        sendProgress = findViewById(R.id.activity_comments_progressBar_AddComment);
        spoilerCheckBox = findViewById(R.id.comments_activity_contains_spoil_checkbox);
        noCommentsView = findViewById(R.id.activity_comments_noComments_TextView);
        cancelEditView = findViewById(R.id.activity_comments_cancelEditComment);
        retryButton = findViewById(R.id.activity_comments_btnRetry);
        sendButton = findViewById(R.id.comments_activity_btnSend);
        refreshLayout = findViewById(R.id.activity_comments_swipeRefreshLayout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);


        // being able to get data
        try {
            Intent intent = getIntent();
            // Any exception while reading the extras is caught below and closes the screen with a
            // toast.
            AnimeModel animeModel = AnimeModel.fromIntent(intent);
            animeId = animeModel.getSlug();

            episodeNumber = intent.getStringExtra("episodeNumber");

            if (animeId == null || animeId.isEmpty()) {
                ToastUtils.normal(this, getString(R.string.error_happened)).show();
                finish();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.normal(this, "Error in passing data").show();
            finish();
            return;
        }

        userSession = new AuthSession();
        api = new CommentRepository(this);

        // An anonymous subclass of the adapter hooks row actions back into this activity's state
        // and repository.
        adapter = new CommentAdapter(this, recyclerView, comments) {
            @Override
            public void removeComment(Comment comment) {
                super.removeComment(comment);

                // Removing the last comment shows the empty-state text again.
                if (comments.size() < 1) {
                    noCommentsView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onReplyClicked(Comment comment, int pos) {
                try {
                    Intent intent = new Intent(CommentsActivity.this, RepliesActivity.class);
                    // The row position travels to the replies screen and back, so onActivityResult
                    // can replace the same row; request code 21 is matched there.
                    intent.putExtra("position", pos); // use the same method we used in onActivityResult
                    intent.putExtras(comment.toIntent());
                    startActivityForResult(intent, 21);

                } catch (Exception e) {

                }

            }

            @Override
            protected void toggleDislike(Comment comment, CommentViewHolder holder,  // we override this method because we need more than just its functionality
                                          int position, boolean isUser_disliked) {
                // The super call updates the row first; isUser_disliked is the state before the
                // toggle, so the negation sends the new state, for example false becomes true to
                // add a dislike. The request's result is only logged.
                super.toggleDislike(comment, holder, position, isUser_disliked);

                //sending the vote change
                api.dislikeComment(comment.getCommentId(), userSession.getUid(), !isUser_disliked,
                        result -> Log.d("Comments.dislikes", "isUser_disliked:" + !isUser_disliked + "\nsuccess:" + result.isSuccess() + "\n message:" + result.getMessage()));
            }

            @Override
            protected void toggleLike(Comment comment, CommentViewHolder holder, int position, boolean isUser_liked) {
                // Same pattern as toggleDislike: local update first, then the new like state (the
                // negated old one) is sent and its result logged.
                super.toggleLike(comment, holder, position, isUser_liked);

                //sending the vote change
                api.likeComment(comment.getCommentId(), userSession.getUid(), !isUser_liked,
                        result -> Log.d("Comments.likes", "isUser_liked:" + !isUser_liked + "\nsuccess:" + result.isSuccess() + "\n message:" + result.getMessage()));
            }


            @Override
            public void onItemAction(Comment comment, int pos) {
                // Entering edit mode only records the target. btnSend sees editingComment and
                // edits instead of adding, and onCommentEdited finds the list item to patch by its
                // id.
                editingComment = comment;
                editPosition = pos;
                commentInput.setText(comment.getBody()); // putting the existed comment in the edit text
                spoilerCheckBox.setChecked(comment.isSpoiler());
                DateTimeHelper.showKeyboard(CommentsActivity.this, commentInput);
                cancelEditView.setVisibility(View.VISIBLE);
            }
        };

        recyclerView.setAdapter(adapter);

        // All query parameters and the callback view must be set before loadComments, because the
        // repository reads them when it sends the request.
        api.setUid(userSession.getUid());
        api.setPrimaryKey(animeId);
        api.setEpisodeNumber(episodeNumber);
        api.setOffset(0);
        api.setOrder(sortOrder);
        api.setView(loadListener);
        api.loadComments();

        // show the spoiler option only while the callback reports visible
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(this, visible -> setSpoilerVisible(visible));


        //recyclerView Pagination
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // visibleCount holds the adapter's total item count, which is also the number of
                // items already loaded and so the next page's offset.
                int visibleCount = layoutManager.getItemCount();
                int pastVisibleCount = layoutManager.findLastVisibleItemPosition();
                int nextPastVisibleCount = pastVisibleCount + 1;

                // A page is requested when the last item becomes visible. With 20 items the last
                // visible position is 19, so 19 + 1 equals 20 and loadNextPage(20) runs; lists of
                // 10 items or fewer never page.
                if (!loading && !endReached && visibleCount > 10 && visibleCount == nextPastVisibleCount) {
                    loadNextPage(visibleCount);
                }


            }
        });

        cancelEditView.setOnClickListener(this::onCancelEdit);
        refreshLayout.setOnRefreshListener(this::reloadComments);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_comments, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending requests are cancelled so their callbacks do not touch this activity's views
        // after it is destroyed. api is null if onCreate closed the screen early for want of an
        // anime.
        if (api != null)
            api.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home item closes the screen; each sort item reloads from the first page in its
        // order.
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_comments_action_sort_newest:
                reloadWithSort("desc"); //desc = Newest
                break;
            case R.id.menu_comments_action_sort_oldest:
                reloadWithSort("asc");   //asc = Oldest
                break;
            case R.id.menu_comments_action_sort_top:
                reloadWithSort("top");
                break;

        }

        // Every item, matched or not, is reported as handled.
        return true;
    }

    /**
     * reload_data but for sorting
     *
     * @param sortBy
     */
    private void reloadWithSort(String sortBy) {

        sortOrder = sortBy;

        if (retryButton.getVisibility() == View.VISIBLE) {
            retryButton.setVisibility(View.GONE);
        }
        // The list is emptied and redrawn before the request, and loading is set so scrolling and
        // sending wait for the new first page.
        comments.clear();
        endReached = false;
        loading = true;
        adapter.notifyDataSetChanged();
        loadingProgress.setVisibility(View.VISIBLE);
        noCommentsView.setVisibility(View.GONE);
        // A page still loading for the old order is cancelled, so it is not appended to the new one.
        api.cancel();
        api.setOrder(sortBy);
        api.setOffset(0); //set offset for the new sortBy
        api.loadComments();
    }

    /**
     * pull to refresh: reload comments with the current sort order
     */
    private void reloadComments() {
        // Pull-to-refresh is ignored while a load runs; the spinner is dismissed at once instead
        // of waiting for a callback.
        if (loading) {
            refreshLayout.setRefreshing(false);
            return;
        }

        if (retryButton.getVisibility() == View.VISIBLE) {
            retryButton.setVisibility(View.GONE);
        }
        comments.clear();
        endReached = false;
        loading = true;
        adapter.notifyDataSetChanged();
        // Unlike reloadWithSort, no pending request is cancelled and the loading bar stays hidden,
        // since the refresh spinner already shows progress.
        noCommentsView.setVisibility(View.GONE);
        api.setOrder(sortOrder);
        api.setOffset(0);
        api.loadComments();
    }

    /**
     * loading comments again from the first page
     *
     * @param view: retryButton
     */
    public void btnRetry(View view) {
        // The order already set on the repository is kept, so a retry reloads in the current sort.
        if (retryButton.getVisibility() == View.VISIBLE) {
            retryButton.setVisibility(View.GONE);
        }
        comments.clear();
        endReached = false;
        loading = true;
        adapter.notifyDataSetChanged();
        loadingProgress.setVisibility(View.VISIBLE);
        noCommentsView.setVisibility(View.GONE);
        api.setOffset(0);
        api.loadComments();
    }

    /**
     * 1- sending data and adding comment to our comments recyclerView
     *
     * @param view: sendButton
     */
    public void btnSend(View view) {

        // Sending waits for any running load, so a posted comment is not mixed into a list that is
        // being replaced.
        if (loading) {
            ToastUtils.info(this, getString(R.string.please_wait_for_the_download)).show();
            return;
        }

        if (userSession.isSignedIn() && userSession.getCurrentUser() != null) {  // logged in with a known user

            // The input is locked before the checks below; each early return must unlock it again
            // or leave it for the load callbacks to handle.
            sendButton.setVisibility(View.GONE);
            sendProgress.setVisibility(View.VISIBLE);
            commentInput.setEnabled(false);

            // The send progress bar stays visible on purpose: showComments or showEmptyState sees
            // it and calls btnSend again, while showError unlocks the input.
            if (retryButton.getVisibility() == View.VISIBLE) { // comments failed to load, reload them first
                btnRetry(null);
                return;
            }

            final String commentString = commentInput.getText().toString().trim();

            // Whitespace-only text is not sent; the controls are simply restored.
            if (commentString.isEmpty()) {
                sendProgress.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                commentInput.setEnabled(true);
                return;
            }
            final String userID = userSession.getUid();
            final String recorderAt = DateTimeHelper.getCurrentTimestamp(true);
            // The edit mode flag chooses between adding a new comment and updating editingComment,
            // each with the same text, timestamp and spoiler flag.
            if (editingComment == null) {

                api.addComment(
                        userID,
                        episodeNumber,
                        commentString,
                        recorderAt,
                        spoilerCheckBox.isChecked(),
                        (result, comment) -> {
                            onCommentPosted(result, comment);
                        }
                );

            } else {

                api.updateComment(
                        editingComment.getCommentId(),
                        commentString,
                        recorderAt,
                        spoilerCheckBox.isChecked(),
                        (result, comment) -> {
                            onCommentEdited(commentString, result, comment);
                        }
                );
            }

        } else {
            // A user who is not signed in, or has no current user, is sent to the login screen,
            // but only when there is text to post.
            if (commentInput.getText().toString().trim().isEmpty()) return;
            ToastUtils.errorWithDuration(this, getString(R.string.you_have_to_login_first), Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * Loading the next page of comments
     *
     * @param visibleCount offset of the next page
     */
    private void loadNextPage(int visibleCount) {
        // The adapter's loading row is shown and loading blocks further scroll requests until a
        // callback clears it.
        loading = true;
        adapter.setLoadingMore(true);
        api.setOffset(visibleCount);
        api.loadComments();
    }

    /**
     * replies activity result
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the replies screen's result is handled, and only when it succeeded and returned
        // data.
        if (requestCode == 21 && resultCode == RESULT_OK && intent != null) {
            int pos = intent.getIntExtra("position", -1);

            // The bounds check matters because the list may have been cleared or reloaded while
            // the replies screen was open.
            if (pos != -1 && pos < comments.size()) {
                try {
                    // The returned extras are rebuilt into a fresh Comment; missing extras make
                    // requireNonNull throw, which is caught and leaves the row unchanged.
                    comments.set(pos, new Comment(Objects.requireNonNull(intent.getExtras())));
                    adapter.notifyItemChanged(pos);
                } catch (NullPointerException npe) {
                    // no extras: leave the item as it is
                }
            }

        }

    }

    /**
     * Called back after an add request; the controls are unlocked whatever the outcome.
     */
    private void onCommentPosted(OperationResult result, Comment comment) {
        sendProgress.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        commentInput.setEnabled(true);

        if (result.isSuccess()) {
            commentInput.setText("");

            // A new comment goes to the top of the list whatever the current sort order.
            comments.add(0, comment);
            adapter.notifyDataSetChanged();

            if (noCommentsView.getVisibility() == View.VISIBLE) {
                noCommentsView.setVisibility(View.GONE);
            }
        } else {
            // On failure the text stays in the input so the user can send it again.
            ToastUtils.normal(getApplicationContext(), result.getMessage()).show();
        }
    }

    private void onCommentEdited(String commentText, OperationResult result, Comment comment) {
        sendProgress.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        commentInput.setEnabled(true);

        if (result.isSuccess()) {
            commentInput.setText("");

            // The list item is patched from the text and checkbox state that were sent, not from
            // the comment returned by the callback. The list may have been reloaded, re-sorted or
            // shortened since edit mode began, so the row is looked up again by the comment's id.
            editPosition = -1;
            for (int i = 0; i < comments.size(); i++)
                if (comments.get(i).getCommentId() == editingComment.getCommentId())
                    editPosition = i;
            // If the edited comment is no longer listed, only edit mode is left and no row is
            // redrawn.
            if (editPosition != -1) {
                Comment editedComment = comments.get(editPosition);
                editedComment.setSpoiler(spoilerCheckBox.isChecked());
                editedComment.setBody(commentText);
                adapter.notifyItemChanged(editPosition);
            }

            // Edit mode ends only on success; after a failure editingComment stays set, so the
            // next send retries the update.
            editingComment = null;
            editPosition = -1;
            cancelEditView.setVisibility(View.GONE);
        } else {
            ToastUtils.normal(getApplicationContext(), result.getMessage()).show();
        }
    }

}
