/*
 * Same report flow for a Reply: a confirmation dialog, then a progress dialog while
 * ReplyApi.reportReply runs, then the outcome shown in that progress dialog. Which user is named
 * as reporter is decided inside ReplyApi, from the current session.
 */
package com.dorteza.animex.android.comments.menus;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorteza.animex.android.comments.api.ReplyApi;
import com.dorteza.animex.android.comments.model.Reply;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.widgets.ThemedSweetAlert;

public class ReportReplyMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {
    private final Context context;
    private final Reply reply;
    
    public ReportReplyMenu(Context context, View anchor, Reply reply) {
        super(context, anchor);
        this.reply = reply;
        this.context = context;
        getMenuInflater().inflate(R.menu.comment_options_popup_menu, getMenu());
        setOnMenuItemClickListener(this);
    }
    
    /**
     * Creates a fresh ReplyApi for each report. reportReply needs only the reply id, so no comment
     * id or uid is set.
     */
    private void confirmReport(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        ThemedSweetAlert alert = ThemedSweetAlert.create(context, SweetAlertDialog.PROGRESS_TYPE);
        alert.setTitleText(context.getString(R.string.please_wait));
        alert.show();
        ReplyApi
                .create(context)
                .reportReply(reply.getReplyId(), operationResult -> {
                    // The server message replaces the progress title in both outcomes, but only
                    // while the dialog is still showing.
                    if (operationResult.isSuccess()) {
                        if (!alert.isShowing()) return;
                        alert.setTitleText(operationResult.getMessage());
                        alert.hideConfirmButton();
                        alert.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                    } else {
                        if (!alert.isShowing()) return;
                        alert.setTitleText(operationResult.getMessage());
                        alert.hideConfirmButton();
                        alert.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    }
                });
    }
    
    /**
     * Shares the menu resource and item id with the comment report popup. Any other item returns
     * false.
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
