/*
 * Shows a host Activity's whole use of the border: set the listener, configure a publisher id with
 * the close button, then load. The run method switches the location providers off so the URL loads
 * at once, and prints it. It then fakes the page's end so the banner and close button show, and
 * clicks close. The listener prints onBorderLoad, then onBorderClose.
 */
package com.talrito.adpopsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talrito.adpopsdk.adborder.TalritoBorder;
import com.talrito.adpopsdk.callbacks.AdBorderListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's start: an example host app that shows the banner, run under Robolectric as the Android host with
 * {@code mvn -q test -Dtest=BannerExample}. It is not a test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {

    public static class ExampleActivity extends Activity {
        TalritoBorder border;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Sets the label that is sent as s_appname.
            getApplicationInfo().nonLocalizedLabel = "Example App";
            FrameLayout root = new FrameLayout(this);
            setContentView(root);
            border = new TalritoBorder(this);
            root.addView(border);
            border.setAdListener(new AdBorderListener() {
                public void onBorderLoad() {
                    System.out.println("onBorderLoad");
                }

                public void onBorderErrorLoad() {
                    System.out.println("onBorderErrorLoad");
                }

                public void onBorderClose() {
                    System.out.println("onBorderClose");
                }
            });
            // This publisher id gets 320x50 on any screen, as TalritoBorderTest shows. true adds
            // the close button as child 1.
            border.setConfigBaner("adsn-pub-273000048", true);
            border.loadBaner();
        }
    }

    @Test
    public void run() {
        // the device's part: no location provider on, so the banner loads at once
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        // Child 0 of the border is the banner WebView.
        WebView banner = (WebView) activity.border.getChildAt(0);
        String url = shadowOf(banner).getLastLoadedUrl();
        System.out.println("banner URL: " + url);
        // Robolectric's WebView fetches nothing: play its part, then tap the close button
        shadowOf(banner).getWebViewClient().onPageFinished(banner, url);
        // Child 1 is the close button, so this click closes the border and fires onBorderClose.
        activity.border.getChildAt(1).performClick();
    }
}
