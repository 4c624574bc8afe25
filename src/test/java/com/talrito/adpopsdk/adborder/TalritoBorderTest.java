/*
 * Robolectric tests of the TalritoBorder view used the way a host Activity uses it: set a
 * publisher id and the close-button flag, load, then drive the banner's WebViewClient by hand.
 * Each test builds a fresh Activity holding the border in a FrameLayout, with a listener that
 * writes load, error and close into the shared events list. The tests then assert on the order of
 * those callbacks. Location providers are switched off before loading when a test needs the URL
 * loaded at once, and Config qualifiers set the screen size and density.
 */
package com.talrito.adpopsdk.adborder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talrito.adpopsdk.callbacks.AdBorderListener;
import com.talrito.adpopsdk.core.DataSaver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TalritoBorderTest {
    private static final String PUBLISHER = "pub-42";

    /**
     * Listener callbacks in order of arrival. JUnit makes a new instance for each test, so the
     * list starts empty in each one.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private Activity activity;
    private TalritoBorder border;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is the label the border is expected to send as s_appname, so it is set before any
        // border is built.
        app.getApplicationInfo().nonLocalizedLabel = "HostApp";
        newHost();
    }

    // what a host Activity does: the border in its layout, with a listener
    private void newHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears this activity's DataSaver before the border is built, so values that later
        // asserts read (getFullUrl, getIdPublisher) come only from this host.
        DataSaver.ds(activity).removeSaver();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        border = new TalritoBorder(activity);
        // Added with WRAP_CONTENT. The tests expect loadBaner to replace these params with the
        // chosen banner size in pixels.
        root.addView(border, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        border.setAdListener(new AdBorderListener() {
            @Override
            public void onBorderLoad() {
                events.add("load");
            }

            @Override
            public void onBorderErrorLoad() {
                events.add("error");
            }

            @Override
            public void onBorderClose() {
                events.add("close");
            }
        });
    }

    /**
     * Switches the GPS and network providers together. With both off, the border does not wait for
     * a location fix.
     */
    private void providersOn(boolean on) {
        LocationManager lm = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /**
     * Loads with no provider on, so the URL loads at once. Child 0 of the border is the banner
     * WebView and child 1 is the close button.
     */
    private BannerView showBanner(String publisher, boolean closeButton) {
        providersOn(false);
        border.setConfigBaner(publisher, closeButton);
        border.loadBaner();
        return (BannerView) border.getChildAt(0);
    }

    private static String loadedUrl(WebView banner) {
        return shadowOf(banner).getLastLoadedUrl();
    }

    private static WebViewClient client(WebView banner) {
        return shadowOf(banner).getWebViewClient();
    }

    /**
     * Fake request whose mainFrame and gesture flags decide how the client treats errors and
     * navigations. It is never a redirect.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame, final boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return gesture;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void showsBannerSizedForScreenAndLoadsAdUrl() {
        BannerView banner = showBanner(PUBLISHER, false);

        // At w360dp and xhdpi (2 px per dp) the 360x50 dp size is chosen: 720x100 px for both
        // views, while the URL carries the dp values s_w=360&s_h=50.
        assertEquals(720, border.getLayoutParams().width);
        assertEquals(100, border.getLayoutParams().height);
        assertEquals(720, banner.getLayoutParams().width);
        assertEquals(100, banner.getLayoutParams().height);
        // The banner stays hidden until the page has finished.
        assertEquals(View.GONE, banner.getVisibility());
        String url = loadedUrl(banner);
        // The URL actually loaded must be the one DataSaver keeps.
        assertEquals(DataSaver.ds(activity).getFullUrl(), url);
        for (String part : Arrays.asList("s_w=360&s_h=50", "s_pub=" + PUBLISHER,
                "uniqId=" + app.getPackageName(), "s_appname=HostApp", "&s_appver=", "&s_deviceuid=",
                "s_devicebrand=", "winw=360&winh=640", "&ip=", "s_orien=portrait",
                "s_deflang=" + java.util.Locale.getDefault().getLanguage())) {
            assertTrue(part + " in " + url, url.contains(part));
        }
        // No provider was on, so no location goes into the URL.
        assertTrue(url, !url.contains("s_geoloc"));
    }

    @Test
    public void waitsForLocationFixThenLoadsUrlWithIt() {
        // With the permission granted and the providers not switched off, loadBaner loads nothing
        // until a fix arrives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        border.setConfigBaner(PUBLISHER, false);
        border.loadBaner();
        BannerView banner = (BannerView) border.getChildAt(0);
        assertNull(loadedUrl(banner));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the queued location callback and the load it starts on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The fix is written as latitude,longitude between ampersands.
        assertTrue(loadedUrl(banner), loadedUrl(banner).contains("&s_geoloc=55.75,37.62&"));
    }

    @Test
    public void pageFinishedShowsBannerAndCloseButton() {
        BannerView banner = showBanner(PUBLISHER, true);
        View close = border.getChildAt(1);
        assertEquals(View.GONE, close.getVisibility());

        // Plays the WebView finishing the page, which Robolectric never does on its own.
        client(banner).onPageFinished(banner, loadedUrl(banner));

        assertEquals(Collections.singletonList("load"), events);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void loadErrorClosesTheBorder() {
        BannerView banner = showBanner(PUBLISHER, true);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "host lookup";
            }
        };
        // a failed image of the page leaves the banner up
        client(banner).onReceivedError(banner, request("http://adserver.example/a.png", false, false), error);
        assertTrue(events.isEmpty());

        // A main-frame error reports error, then closes: the border leaves its parent and close
        // follows.
        client(banner).onReceivedError(banner, request(loadedUrl(banner), true, false), error);

        assertEquals(Arrays.asList("error", "close"), events);
        assertNull(border.getParent());
        // the WebView may report another error and then the page's end after the border closed
        client(banner).onReceivedError(banner, request(loadedUrl(banner), true, false), error);
        client(banner).onPageFinished(banner, loadedUrl(banner));
        // Callbacks that arrive after the close must not report load.
        assertFalse(events.contains("load"));
    }

    @Test
    public void closeButtonClosesBorderAndResetsData() {
        BannerView banner = showBanner(PUBLISHER, true);
        client(banner).onPageFinished(banner, loadedUrl(banner));

        // Child 1 is the close button.
        border.getChildAt(1).performClick();

        assertEquals(Arrays.asList("load", "close"), events);
        assertNull(border.getParent());
        // Closing resets the saved publisher id to "-".
        assertEquals("-", DataSaver.ds(activity).getIdPublisher());
    }

    @Test
    public void tapOnAdOpensLinkInNewTask() {
        BannerView banner = showBanner(PUBLISHER, false);

        // A main-frame navigation with a user gesture is taken over: true is returned and a view
        // intent is started outside the banner.
        assertTrue(client(banner).shouldOverrideUrlLoading(banner, request("https://example.org/a", true, true)));
        assertView(shadowOf(app).getNextStartedActivity(), "https://example.org/a");
        // a redirect or a script's navigation without a tap stays in the banner
        assertFalse(client(banner).shouldOverrideUrlLoading(banner, request("https://example.org/r", true, false)));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(client(banner).shouldOverrideUrlLoading(banner, "example.org/x"));
        assertView(shadowOf(app).getNextStartedActivity(), "http://example.org/x");
    }

    /**
     * Checks for a view intent on exactly url. NEW_TASK is tested by bit mask, since other flags
     * may be set as well.
     */
    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    @Config(qualifiers = "w800dp")
    public void testPublisherGets320x50OnAnyScreen() {
        // On an 800 dp screen, which would otherwise get 800x90, this publisher still gets 320x50.
        // At the default mdpi density 1 dp is 1 px, so the params equal the dp values.
        BannerView banner = showBanner("adsn-pub-273000048", false);

        assertEquals(320, border.getLayoutParams().width);
        assertEquals(50, border.getLayoutParams().height);
        assertEquals(320, banner.getLayoutParams().width);
        assertTrue(loadedUrl(banner).contains("s_w=320&s_h=50"));
    }

    @Test
    public void bannerSizeFollowsScreenWidth() {
        // Each screen width equals one config width, and the size with that width is expected to
        // be chosen.
        int[][] widthHeight = {{320, 50}, {360, 50}, {375, 50}, {468, 60}, {728, 90}, {768, 90}, {800, 90}};
        for (int[] size : widthHeight) {
            // The new qualifiers apply only to activities built after this call, so newHost runs
            // again in each round.
            RuntimeEnvironment.setQualifiers("w" + size[0] + "dp");
            newHost();
            BannerView banner = showBanner(PUBLISHER, false);

            assertEquals(size[0], border.getLayoutParams().width);
            assertEquals(size[1], border.getLayoutParams().height);
            assertTrue(loadedUrl(banner).contains("s_w=" + size[0] + "&s_h=" + size[1]));
        }
        // narrower than any banner: the smallest one
        RuntimeEnvironment.setQualifiers("w300dp");
        newHost();
        BannerView banner = showBanner(PUBLISHER, false);
        assertEquals(320, border.getLayoutParams().width);
        assertTrue(loadedUrl(banner).contains("s_w=320&s_h=50"));
    }
}
