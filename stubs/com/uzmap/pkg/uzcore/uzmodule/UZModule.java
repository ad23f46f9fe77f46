// Stand-in for the app engine's module base class: the page a module lives in, the clean-up
// that the engine calls when the page closes, and posting to the UI thread.
package com.uzmap.pkg.uzcore.uzmodule;

import android.os.Handler;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    protected UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    protected void onClean() {
    }

    public void runOnUiThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
