/*
 * A WebView that shows one banner ad page at a fixed pixel size, stays hidden until the page
 * finishes loading, and reports load, click and main-frame error events to a BannerLoadListener.
 * setValues must run before a page is loaded, because it installs the ViewClient, the listener,
 * the size and the initial GONE state. Links the user taps are not loaded inside the view; they
 * are handed to another app through an ACTION_VIEW intent started from the application context
 * held in ctx.
 */
package com.talrito.adpopsdk.adborder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.talrito.adpopsdk.callbacks.BannerLoadListener;

public class BannerView extends WebView {
    private Activity ctx;
    private BannerLoadListener mListener;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Converts the dp size to pixels, installs the client and touch filter, picks a layer type by
     * API level, and hides the view until onPageFinished shows it.
     */
    public void setValues(final Activity context, TalritoBorderConfig.Size size, BannerLoadListener listener){
        Log.i("setval","setval");
        this.ctx = context;
        this.mListener = listener;
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Each dimension is multiplied by the display density and truncated, so a width of 320 at
        // density 2.0 gives 640 px, and a height of 50 at density 1.33 gives 66 px (66.5
        // truncated).
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (size.getWidth() * displaymetrics.density),(int) (size.getHeight()* displaymetrics.density));
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        setLayoutParams(lp);
        setWebViewClient(new ViewClient());
        // swallow move events so the banner content does not scroll
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_MOVE is consumed; down and up events return false, so taps still
                // reach the WebView and can trigger link navigation.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // enable hardware acceleration
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        setVisibility(GONE);
    }

    /**
     * Bridges WebView events to mListener and sends tapped links out to external apps instead of
     * navigating in place.
     */
    private class ViewClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            if (mListener != null){
                mListener.onLoad();
            }
            setVisibility(VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Navigations without a user gesture, such as redirects or script-driven loads, return
            // false so the WebView loads them itself and no click is reported.
            if (!request.hasGesture()) {
                return false;
            }
            if (mListener != null){
                mListener.onClick();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                redirectFromUri(request.getUrl());
            }
            // Returning true stops the WebView from leaving the ad page; the target opens
            // elsewhere.
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mListener != null){
                mListener.onClick();
            }
            redirectFromURL(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures are reported, so a failed image or script inside the page
            // does not trigger onErrorLoad, which in TalritoBorder closes the whole border.
            if (mListener != null && request.isForMainFrame()){
                mListener.onErrorLoad();
            }
            // WebResourceError.getErrorCode needs API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i("Error loading", ""+error.getErrorCode());
            }
        }
    }


    /**
     * If no installed app handles ACTION_VIEW for the URI, the ActivityNotFoundException is
     * swallowed and the tap does nothing.
     */
    private void redirectFromUri(Uri uri){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // started from the application context, so a new task is required
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void redirectFromURL(String url){
        // A string with no scheme, such as a bare host and path, gets an http prefix so the intent
        // carries a scheme that browsers match.
        if (Uri.parse(url).getScheme() == null)
            url = "http://" + url;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // started from the application context, so a new task is required
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
