/*
 * A RelativeLayout container that hosts one banner ad and an optional close button. setConfigBaner
 * must come first: it picks the banner size from the screen width through DataSaver, records the
 * publisher id, collects device data, sizes this layout and creates the BannerView. loadBaner then
 * asks DataSaver for the request URL and loads it, waiting for a single location fix first when a
 * location provider is on. closeTalrito tears everything down, detaches this view from its parent
 * and drops the DataSaver singleton, so a later ds call starts over.
 */
package com.talrito.adpopsdk.adborder;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.talrito.adpopsdk.callbacks.AdBorderListener;
import com.talrito.adpopsdk.callbacks.BannerLoadListener;
import com.talrito.adpopsdk.core.DataSaver;

public class TalritoBorder extends RelativeLayout {


    private AdBorderListener mAdListener;

    public final AdBorderListener getAdListener() {
        return mAdListener;
    }

    /**
     * A null argument is ignored, so an installed listener cannot be cleared this way.
     */
    public void setAdListener(AdBorderListener adListener) {
        if (adListener != null) {
            mAdListener = adListener;
        }
    }

    /**
     * Set by setConfigBaner and nulled by closeTalrito; the banner callbacks check it to ignore
     * events that arrive after closing.
     */
    private BannerView view;
    private ImageButton closeBtn = null;
    /**
     * The activity behind this border, needed for window metrics and as the DataSaver key; the
     * layout itself is built on the application context.
     */
    private Activity ctx;
    private boolean closeEnable = false;
    /**
     * Publisher id that forces the fixed test banner size in setConfigBaner.
     */
    private String testingId = "adsn-pub-273000048";

    public TalritoBorder(Activity activity) {
        super(activity.getApplicationContext());
        ctx = activity;
    }

    public TalritoBorder(Context context) {
        super(context.getApplicationContext());
        // A non-Activity context makes the cast throw ClassCastException, which is caught, leaving
        // ctx null.
        try {
            ctx = (Activity) context;
        } catch (Exception e) {
        }
    }


    public TalritoBorder(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        try {
            ctx = (Activity) context;
        } catch (Exception e) {
        }
    }

    public TalritoBorder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context.getApplicationContext(), attrs, defStyleAttr);
        try {
            ctx = (Activity) context;
        } catch (Exception e) {
        }
    }


    public void setConfigBaner(String uniqId, boolean haveBtn) {
        // directSizeBanner also stores the chosen size inside DataSaver, which getFullUrl later
        // reads for s_w and s_h.
        TalritoBorderConfig.Size size = DataSaver.ds(ctx).directSizeBanner();
        closeEnable = haveBtn;
        DataSaver.ds(ctx).setIdPublisher(uniqId);
        DataSaver.ds(ctx).collectData();
//        for testing purpose
        if (uniqId.equals(testingId)) {
            size = TalritoBorderConfig.BANNER_320x50;
            DataSaver.ds(ctx).setTestingSize();
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Existing params, such as those set when the layout was inflated, are resized in place to
        // keep the parent's params type; otherwise new RelativeLayout params are created.
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        if (lp != null) {
            lp.width = (int) (size.getWidth() * displaymetrics.density);
            lp.height = (int) (size.getHeight() * displaymetrics.density);
            this.setLayoutParams(lp);
        } else {
            try {
                lp = new LayoutParams((int) (size.getWidth() * displaymetrics.density), (int) (size.getHeight() * displaymetrics.density));
                this.setLayoutParams(lp);
            } catch (Exception e) {
                Log.i("Error", "Screen size = null");
            }

        }


        view = new BannerView(ctx.getApplicationContext());
        view.setValues(ctx, size, new BannerLoadListener() {
            @Override
            public void onLoad() {
                // A page finishing after closeTalrito finds view null and is ignored.
                if (view == null) {
                    return;
                }
                if (mAdListener != null){
                    mAdListener.onBorderLoad();
                }
                // The close button stays GONE until the ad has loaded, so it only ever appears
                // over a loaded banner.
                if (closeEnable) {
                    closeBtn.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onClick() {

            }

            @Override
            public void onErrorLoad() {
                if (mAdListener != null){
                    mAdListener.onBorderErrorLoad();
                }
                // Any main-frame load error removes the border, so the listener sees
                // onBorderErrorLoad followed by onBorderClose.
                closeTalrito();
            }
        });

        addView(view);

        // The button is added after the banner so it draws on top, pinned to the top-right corner.
        if (closeEnable) {
            closeBtn = new ImageButton(ctx);
            closeBtn.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
            LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            closeBtn.setLayoutParams(lp2);
            addView(closeBtn);
            closeBtn.setVisibility(GONE);
            closeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeTalrito();
                }
            });
        }
    }

    /**
     * Notifies first, then clears children and nulls references so late banner callbacks return
     * early, detaches from the parent and discards the DataSaver singleton.
     */
    public void closeTalrito() {
        if (mAdListener != null){
            mAdListener.onBorderClose();
        }

        if (view != null) {
            view.removeAllViews();
        }
        closeBtn = null;
        view = null;
        this.removeAllViews();
        if (this.getParent() != null) {
            ((ViewGroup) this.getParent()).removeView(this);
        }
        DataSaver.ds(ctx).removeSaver();
    }

    /**
     * Three paths lead to loadUrl: immediately when no location provider is enabled, after a
     * location fix through the DataSaver listener, or immediately when the location request is
     * refused.
     */
    public void loadBaner() {
        try{
            if (DataSaver.ds(ctx)!=null){
                try {

                    LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    boolean network_enabled = false;
                    try {
                        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {

                    }
                    // With both providers off, no fix can arrive, so the URL is built and loaded
                    // at once without s_geoloc.
                    if (!gps_enabled && !network_enabled) {
                        view.loadUrl(DataSaver.ds(ctx).getFullUrl());
                        Log.i("url", DataSaver.ds(ctx).getFullUrl());
                    } else {

                        // Installed before the request so that, when a fix arrives, getFullUrl
                        // already sees the stored location and appends s_geoloc.
                        DataSaver.ds(ctx).setDataSaverListner(new DataSaver.dataSaverListener() {
                            @Override
                            public void onLocationAvailable(Location location) {
                                Log.i("location ad", "" + location);
                                view.loadUrl(DataSaver.ds(ctx).getFullUrl());
                                Log.i("url with gps", DataSaver.ds(ctx).getFullUrl());
                            }
                        });
                        // getLocation returns false only on a SecurityException, meaning no
                        // location permission; the banner then loads without waiting.
                        if (!DataSaver.ds(ctx).getLocation()) {
                            view.loadUrl(DataSaver.ds(ctx).getFullUrl());
                        }
                    }


                } catch (Exception e){
                    // Any other failure in the location path falls back to loading without
                    // location.
                    view.loadUrl(DataSaver.ds(ctx).getFullUrl());
                    Log.i("url", DataSaver.ds(ctx).getFullUrl());
                }


            }
        } catch (Exception e){
            // Any exception that escapes the inner block, including one from the fallback loadUrl,
            // closes the border.
            Log.i("exc",e.getMessage() );
            Log.i("Error load","permission.INTERNET is not granted" );
            closeTalrito();
        }



    }

}
