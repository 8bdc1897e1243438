/*
 * Keeps every page of the payment inside the one payment WebView and ends the screen when that
 * WebView's page closes itself. onCreateWindow gives the WebView a short-lived window whose client
 * catches the first real address once, stops that window and loads the address in payWebView;
 * later loads in that window are ignored.
 */
package com.dorbetor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Chrome client of the payment WebView. The page may open new windows (bank pages, 3-D Secure),
 * which are loaded into the payment WebView itself; a page that closes the window closes the
 * payment screen.
 */
class PaymentChromeClient extends WebChromeClient {
    private final IPayIHActivity activity;
    private final Context context;
    private final WebView payWebView;

    PaymentChromeClient(IPayIHActivity activity, Context context, WebView payWebView) {
        this.activity = activity;
        this.context = context;
        this.payWebView = payWebView;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // A throw-away WebView receives the new window's first address, which then opens in the
        // payment WebView, where the cpjs bridge is.
        WebView windowView = new WebView(context);
        windowView.setWebViewClient(new WebViewClient() {
            // Set on the first hand-over so that shouldOverrideUrlLoading and onPageStarted, which
            // may both fire for the same address, load it into payWebView only once.
            private boolean handedOver;

            @Override
            public boolean shouldOverrideUrlLoading(WebView newWindow, String url) {
                handOver(newWindow, url);
                return true;
            }

            @Override
            public void onPageStarted(WebView newWindow, String url, Bitmap favicon) {
                // Some WebView versions start the load without asking shouldOverrideUrlLoading.
                handOver(newWindow, url);
            }

            private void handOver(WebView newWindow, String url) {
                // A new window may first report about:blank before its real address, so that
                // address is skipped and the flag stays unset to wait for the next one.
                if (handedOver || url == null || url.equals("about:blank")) {
                    return;
                }
                handedOver = true;
                newWindow.stopLoading();
                payWebView.loadUrl(url);
            }
        });
        // The transport must get the new WebView and the message must be sent, or the WebView
        // never connects the window; returning true tells it a window was made.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(windowView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        // Only the payment WebView closing itself ends the screen; for any other window only the
        // superclass runs.
        if (window == payWebView) {
            activity.closeActivity();
        }
    }
}
