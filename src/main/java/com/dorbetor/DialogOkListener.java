/*
 * Dialog button handler that dismisses the dialog and then calls closeActivity on its activity;
 * which button was pressed is not checked, so every button ends the screen.
 */
package com.dorbetor;

import android.content.DialogInterface;

/**
 * OK of the "no transaction" dialog of IPayIHActivity: there is nothing to pay, so the screen
 * closes.
 */
class DialogOkListener implements DialogInterface.OnClickListener {
    private final IPayIHActivity activity;

    DialogOkListener(IPayIHActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.closeActivity();
    }
}
