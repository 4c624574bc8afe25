/*
 * Tests Ntwrk against a shadowed ConnectivityManager. isConnected needs an active, connected
 * network, and isEnabled also needs that network to be fast: Wi-Fi, LTE and NR pass, EDGE does
 * not. Without the ACCESS_NETWORK_STATE permission both report false, even with Wi-Fi active.
 */
package com.talrito.adpopsdk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NtwrkTest {

    /**
     * A connected, available NetworkInfo of the given type and subtype. Wi-Fi uses subtype 0.
     */
    private static NetworkInfo connected(int type, int subType) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void fastConnectionsAreEnabledSlowAndMissingOnesAreNot() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Granted first, because the last block shows both checks turn false once it is denied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);

        cm.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI, 0));
        assertTrue(Ntwrk.isConnected(app));
        assertTrue(Ntwrk.isEnabled(app));
        cm.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertTrue(Ntwrk.isEnabled(app));
        cm.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR));
        assertTrue(Ntwrk.isEnabled(app));
        // EDGE is connected but slow, so only isConnected holds.
        cm.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertTrue(Ntwrk.isConnected(app));
        assertFalse(Ntwrk.isEnabled(app));

        // With no active network, neither check holds.
        cm.setActiveNetworkInfo(null);
        assertFalse(Ntwrk.isConnected(app));
        assertFalse(Ntwrk.isEnabled(app));

        cm.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI, 0));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertFalse(Ntwrk.isConnected(app));
        assertFalse(Ntwrk.isEnabled(app));
    }
}
