/*
 * Click handler that holds the payment activity it was built with; any click on the view it is set
 * on only calls closeActivity.
 */
package com.dorbetor;

import android.view.View;

/**
 * The toolbar back icon of IPayIHActivity: leaves the payment screen.
 */
class BackClickListener implements View.OnClickListener {
    private final IPayIHActivity activity;

    BackClickListener(IPayIHActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.closeActivity();
    }
}
