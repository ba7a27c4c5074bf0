/*
 * Reply version of the comment management popup. It uses the same menu resource, strings and
 * dialog flow, but works on a Reply, sends edits and removals to a MentionCommentAdapter, and
 * deletes through ReplyApi. Edit passes the reply and its list position to the adapter. Delete
 * asks for confirmation and shows a progress dialog. On the result it either removes the reply and
 * shows success, or shows the error text.
 */
package com.dorteza.animex.android.comments.menus;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.models.OperationResult;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorteza.animex.android.comments.adapter.MentionCommentAdapter;
import com.dorteza.animex.android.comments.api.ReplyApi;
import com.dorteza.animex.android.comments.model.Reply;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.widgets.ThemedSweetAlert;

public class ManageReplyMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {
    private final Context context;
    private final Reply reply;
    private final int position;
    private final MentionCommentAdapter listener;
    
    /**
     * Takes an Activity rather than any Context, and keeps it as the Context for dialogs and
     * string lookups.
     */
    public ManageReplyMenu(Activity activity, View anchor, Reply reply, int position, MentionCommentAdapter mentionCommentAdapter) {
        super(activity, anchor);
        this.reply = reply;
        this.context = activity;
        this.listener = mentionCommentAdapter;
        this.position = position;
        getMenuInflater().inflate(R.menu.comment_options_manage_comment, getMenu());
        setOnMenuItemClickListener(this);
    }
    
    /**
     * On success the reply is removed from the adapter even when the progress dialog has already
     * been closed; only the dialog update depends on isShowing.
     */
    private void showDeleteResult(ThemedSweetAlert sweetAlert, OperationResult operationResult) {
        if (operationResult.isSuccess()) {
            listener.removeComment(reply);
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
     * ReplyApi.create leaves the comment id and uid unset. deleteReply does not need them because
     * it sends only the reply id.
     */
    private void confirmDelete(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        ThemedSweetAlert sweetAlert = ThemedSweetAlert.create(context, SweetAlertDialog.PROGRESS_TYPE);
        sweetAlert.setTitleText(context.getString(R.string.please_wait));
        sweetAlert.show();
        ReplyApi
                .create(context)
                .deleteReply(reply.getReplyId(), operationResult -> showDeleteResult(sweetAlert, operationResult));
    }
    
    /**
     * Always returns true, so items matching neither id are also treated as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.comment_options_manage_comment_edit) {
            listener.onItemAction(reply, position);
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
