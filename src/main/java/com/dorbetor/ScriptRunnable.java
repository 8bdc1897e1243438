/*
 * Must run on the UI thread, since it creates a WebView; it loads the given HTML with no base URL,
 * and when the page finishes it passes the laid-out view to printPage on the activity.
 */
package com.dorbetor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Runs on the UI thread with the receipt HTML that the payment page hands to cpjs.print: lays the
 * HTML out in an off-screen WebView and prints it once it has loaded.
 */
class ScriptRunnable implements Runnable {
    private final IPayIHActivity activity;
    private final String html;
    // Held so that the WebView is not collected while it lays the page out.
    private WebView printView;

    ScriptRunnable(IPayIHActivity activity, String html) {
        this.activity = activity;
        this.html = html;
    }

    @Override
    public void run() {
        printView = new WebView(activity);
        printView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets links inside the receipt load in this same off-screen view.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires for every page that finishes here, so a link followed inside the receipt
                // calls printPage again.
                activity.printPage(view);
            }
        });
        printView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
