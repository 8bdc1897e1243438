/*
 * Dialog button handler that dismisses its dialog first and then calls reportConnectionError on
 * its activity; the button index is not checked, so every button of that dialog does the same.
 */
package com.dorbetor;

import android.content.DialogInterface;

/**
 * OK of the dialog shown when the payment page address could not be read: the payment page cannot
 * be reached, so the screen reports a connection error to the delegate and closes.
 */
class DecodeErrorListener implements DialogInterface.OnClickListener {
    private final IPayIHActivity activity;

    DecodeErrorListener(IPayIHActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.reportConnectionError();
    }
}
