/*
 * Opens a full-screen, title-less dialog that shows one URL in a WebView with JavaScript enabled.
 * Its client keeps followed links inside the same WebView.
 */
package com.samsung.srjo.redemption.iap.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.samsung.srjo.redemption.R;

public class WebViewDialog extends Dialog {
    String url;

    public WebViewDialog(Context context, String url) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.url = url;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_dialog);

        WebView wv1 = (WebView) findViewById(R.id.web_view_1);
        wv1.getSettings().setJavaScriptEnabled(true);
        wv1.setWebViewClient(new MyWebViewClient());
        // The stored url is loaded each time the dialog's onCreate runs.
        wv1.loadUrl(url);


    }

    /**
     * Returning false lets the WebView load each link itself, so navigation stays inside the
     * dialog.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

}
