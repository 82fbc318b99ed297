/*
 * Fluent wrapper over the platform AlertDialog.Builder. Setters forward to the builder and return
 * this for chaining, and button listeners written as View.OnClickListener are adapted to dialog
 * listeners; show builds and displays the dialog.
 */
package com.evbedor.category.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 确认对话框：按钮点击后交给 View.OnClickListener（可为 null），然后关闭
 */
public class AlertDialog {

    private final android.app.AlertDialog.Builder builder;

    public AlertDialog(Context context) {
        builder = new android.app.AlertDialog.Builder(context);
    }

    /**
     * Creates nothing; it returns itself so call chains can begin with builder().
     */
    public AlertDialog builder() {
        return this;
    }

    public AlertDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public AlertDialog setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, wrap(listener));
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, wrap(listener));
        return this;
    }

    public void show() {
        builder.show();
    }

    private static DialogInterface.OnClickListener wrap(final View.OnClickListener listener) {
        // A null listener stays null, and the platform then gives a button that only dismisses.
        return listener == null ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so getButton returns the Button
                // that was clicked, and that Button is passed on as the View.
                listener.onClick(((android.app.AlertDialog) dialog).getButton(which));
            }
        };
    }
}
