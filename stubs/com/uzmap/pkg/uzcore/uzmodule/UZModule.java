// Stand-in for the APICloud app engine: the base of a module, created with the page's UZWebView.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {
    protected Activity mContext;
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
        mContext = (Activity) webView.getContext();
    }

    public Context getContext() {
        return mContext;
    }

    public void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }

    /** widget:// is the widget's root, here the directory the host runs in; fs:// the app's files. */
    public String makeRealPath(String path) {
        if (path.startsWith("widget://")) {
            return new File(path.substring(9)).getAbsolutePath();
        }
        if (path.startsWith("fs://")) {
            return new File(mContext.getFilesDir(), path.substring(5)).getPath();
        }
        return path;
    }

    /** The page's window is the RelativeLayout that holds the UZWebView. */
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        ((ViewGroup) mWebView.getParent()).addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        ((ViewGroup) mWebView.getParent()).removeView(view);
    }
}
