/*
 * Turns any editor action in a dialog's text field, such as the keyboard's Done key, into a click
 * on the dialog's positive button, and marks the action handled.
 */
package com.torvofen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

final class EditorDoneListener implements TextView.OnEditorActionListener {
    final AlertDialog dialog;

    EditorDoneListener(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return true;
    }
}
