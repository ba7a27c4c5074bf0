/*
 * Popup for a comment the user can manage, offering edit and delete from the
 * comment_options_manage_comment menu. Edit hands the comment and its position to the
 * CommentAdapter. Delete shows a warning dialog first, then a progress dialog while
 * CommentRepository deletes the comment. When the result arrives, the progress dialog becomes a
 * success or error message. The menu acts as its own click listener, wired in the constructor.
 */
package com.dorteza.animex.android.comments.menus;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.models.OperationResult;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorteza.animex.android.comments.adapter.CommentAdapter;
import com.dorteza.animex.android.comments.api.CommentRepository;
import com.dorteza.animex.android.comments.model.Comment;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.widgets.ThemedSweetAlert;

public class ManageCommentMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {
    private final Context context;
    private final Comment comment;
    private final CommentAdapter listener;
    private final int position;
    
    public ManageCommentMenu(Context context, View anchor, Comment comment, int position, CommentAdapter listener) {
        super(context, anchor);
        this.comment = comment;
        this.context = context;
        this.listener = listener;
        this.position = position;
        getMenuInflater().inflate(R.menu.comment_options_manage_comment, getMenu());
        setOnMenuItemClickListener(this);
    }
    
    /**
     * The comment is removed from the adapter before the isShowing check, so the list still
     * updates if the user closed the progress dialog while waiting; only the dialog update is
     * skipped then.
     */
    private void showDeleteResult(ThemedSweetAlert sweetAlert, OperationResult operationResult) {
        if (operationResult.isSuccess()) {
            listener.removeComment(comment);
            if (!sweetAlert.isShowing()) return;
            sweetAlert.setTitleText(operationResult.getMessage());
            sweetAlert.hideConfirmButton();
            sweetAlert.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        } else {
            if (!sweetAlert.isShowing()) return;
            sweetAlert.setTitleText(operationResult.getMessage());
            sweetAlert.hideConfirmButton();
            sweetAlert.changeAlertType(SweetAlertDialog.ERROR_TYPE);
        }
    }
    
    /**
     * Closes the confirmation dialog first so that only the progress dialog stays visible during
     * the request. The result lambda captures that dialog to update it later.
     */
    private void confirmDelete(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        ThemedSweetAlert sweetAlert = ThemedSweetAlert.create(context, SweetAlertDialog.PROGRESS_TYPE);
        sweetAlert.setTitleText(context.getString(R.string.please_wait));
        sweetAlert.show();
        CommentRepository.create(context).deleteComment(comment.getCommentId(),
                operationResult -> showDeleteResult(sweetAlert, operationResult));
    }
    
    /**
     * Returns true for every item, including ones that match neither id, so the click always
     * counts as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.comment_options_manage_comment_edit) {
            listener.onItemAction(comment, position);
        } else if (item.getItemId() == R.id.comment_options_manage_comment_delete) {
            ThemedSweetAlert confirmAlert = ThemedSweetAlert.create(context, SweetAlertDialog.WARNING_TYPE);
            confirmAlert.setTitleText(context.getString(R.string.do_you_want_to_delete_the_comment));
            confirmAlert.setConfirmButton(context.getString(R.string.delete), sweetAlertDialog -> {
                confirmDelete(sweetAlertDialog);
            });
            confirmAlert.setCancelButton(context.getString(R.string.cancel), SweetAlertDialog::dismissWithAnimation);
            confirmAlert.show();
        }
        return true;
    }
}
