/*
 * Report popup for a comment. Its only handled item opens a yes/no warning dialog. Confirming
 * swaps that dialog for a progress dialog while CommentRepository reports the comment. When the
 * result arrives, the progress dialog shows the returned message as success or error, unless the
 * user has already closed it.
 */
package com.dorteza.animex.android.comments.menus;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorteza.animex.android.comments.api.CommentRepository;
import com.dorteza.animex.android.comments.model.Comment;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.widgets.ThemedSweetAlert;

public class ReportCommentMenu extends PopupMenu
        implements PopupMenu.OnMenuItemClickListener {
    private final Context context;
    private final Comment comment;
    
    public ReportCommentMenu(Context context, View anchor, Comment comment) {
        super(context, anchor);
        this.comment = comment;
        this.context = context;
        getMenuInflater().inflate(R.menu.comment_options_popup_menu, getMenu());
        setOnMenuItemClickListener(this);
    }
    
    /**
     * Dismisses the confirmation before the request starts. The result lambda captures the
     * progress dialog so it can update that same dialog when the report finishes.
     */
    private void confirmReport(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        ThemedSweetAlert sweetAlert = ThemedSweetAlert.create(context, SweetAlertDialog.PROGRESS_TYPE);
        sweetAlert.setTitleText(context.getString(R.string.please_wait));
        sweetAlert.show();
        CommentRepository.create(context).reportComment(comment.getCommentId(),
                operationResult -> {
                    // Both branches skip the update once the dialog is gone, because nothing is
                    // left on screen to change.
                    if (operationResult.isSuccess()) {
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
                });
    }
    
    /**
     * Returns false for any item other than report, leaving it unhandled by this listener.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_report_a_comment) {
            ThemedSweetAlert confirmAlert = ThemedSweetAlert.create(context, SweetAlertDialog.WARNING_TYPE);
            confirmAlert.setTitleText(context.getString(R.string.report_a_comment));
            confirmAlert.setContentText(context.getString(R.string.report_the_comment_message));
            confirmAlert.setConfirmButton(context.getString(R.string.yes), sweetAlertDialog -> {
                confirmReport(sweetAlertDialog);
            });
            confirmAlert.setCancelButton(context.getString(R.string.no), SweetAlertDialog::dismissWithAnimation);
            confirmAlert.show();
        } else return false;
        return true;
    }
}
