/*
 * Shows a two-button alert asking whether to leave before payment is finished. Confirming
 * dismisses it and runs the optional callback; cancelling only closes it. Use create, then
 * setCallback (which returns this for chaining), then show.
 */
package com.ralsavel.sdk.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialog {
    private final Context context;
    private DialogCallback callback;

    private ConfirmDialog(Context context) {
        this.context = context;
    }

    public static ConfirmDialog create(Context context) {
        return new ConfirmDialog(context);
    }

    public ConfirmDialog setCallback(DialogCallback cb) {
        this.callback = cb;
        return this;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setMessage("支付尚未完成，确定要离开吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // With no callback set, confirming just closes the alert.
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public interface DialogCallback {
        void onConfirm();
    }
}
