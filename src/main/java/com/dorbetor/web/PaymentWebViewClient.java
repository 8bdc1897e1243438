/*
 * WebView client that logs page loads and drives a four-view loading display around one target
 * URL. When that page starts, views 0, 2 and 3 are shown and view 1 is hidden; when it finishes,
 * this is reversed. On a page whose URL contains a fixed confirmation path, it injects script that
 * rewires a button to pass the page's HTML to a JavaScript object named cpjs.
 */
package com.dorbetor.web;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorbetor.IPayIHActivity;

public class PaymentWebViewClient extends WebViewClient
{
    private static final String TAG = "a";

    IPayIHActivity activity;
    /**
     * Needs at least four entries; a shorter array throws when the target URL loads.
     */
    View[] views;
    String targetUrl;

    public PaymentWebViewClient(IPayIHActivity activity, View[] views, String targetUrl)
    {
        this.activity = activity;
        this.views = views;
        this.targetUrl = targetUrl;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);

        Log.d(TAG, "onPageFinished - URL: " + url);

        if (url.contains("m2uFpxPaymentConfirmed.do"))
        {
            // If the page has no element named bttnPrn, the script fails inside the page and the
            // button is left as it was.
            view.loadUrl("javascript:" +
                    "function confirmTapped() {var str = '<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>';cpjs.print(str);console.log(str);}javascript:document.getElementsByName(\"bttnPrn\")[0].setAttribute('onClick','confirmTapped()');\n");
        }

        // Exact string match, so a differing query string or trailing slash does not count.
        if (url.equals(targetUrl))
        {
            views[0].setVisibility(View.GONE);
            views[1].setVisibility(View.VISIBLE);
            views[2].setVisibility(View.GONE);
            views[3].setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favIcon)
    {
        super.onPageStarted(view, url, favIcon);

        Log.d(TAG, "onPageStarted - url: " + url);

        if (url.equals(targetUrl))
        {
            views[0].setVisibility(View.VISIBLE);
            views[1].setVisibility(View.GONE);
            views[2].setVisibility(View.VISIBLE);
            views[3].setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        super.onReceivedError(view, request, error);

        // WebResourceError.getDescription needs API 23, the level this callback also requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            Log.e(TAG, "onReceivedError(): " + error.getDescription());
    }
}
