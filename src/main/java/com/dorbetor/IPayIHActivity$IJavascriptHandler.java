package com.dorbetor;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

class IPayIHActivity$IJavascriptHandler {
    final IPayIHActivity activity;

    IPayIHActivity$IJavascriptHandler(final IPayIHActivity theActivity) {
        super();
        activity = theActivity;
    }

    @JavascriptInterface
    public void ActivateNextScreen(final String data) {
        activity.handleResult(data);
    }

    @JavascriptInterface
    public void print(final String data) {
        Log.d("sada",data);
        activity.showOnUiThread(data);
    }
    @JavascriptInterface
    public void sendToAndroid(final String data) {
        Toast.makeText(activity.getApplicationContext (), data, Toast.LENGTH_LONG).show();
    }
}
