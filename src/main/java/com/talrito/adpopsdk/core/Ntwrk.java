/*
 * Decides whether the device currently has a network fit for loading content: isEnabled requires
 * both an active connected network and a connection type judged fast. Both checks read the active
 * NetworkInfo through getNetworkInfo, which returns null when ACCESS_NETWORK_STATE is not granted,
 * and every check treats null as not usable. Wi-Fi always counts as fast; mobile counts as fast
 * only for the listed 3G and later subtypes.
 */
package com.talrito.adpopsdk.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class Ntwrk {

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private Ntwrk() {
    }


    public static boolean isEnabled(Context ctx) {
        // isConnected runs first; isConnectionFast repeats the NetworkInfo lookup, so the two
        // checks can see different states if the network changes between them.
        if (isConnected(ctx) && isConnectionFast(ctx)) {
            return true;
        } else {
            return false;
        }


    }


    //Checking permission to start working (ACCESS_NETWORK_STATE)
    private static NetworkInfo getNetworkInfo(Context ctx) {

        // Without the permission the ConnectivityManager is never queried, so callers cannot tell
        // a denied permission from having no active network; both give null.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {

            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network can also be null when the device has no default network.
            return cm.getActiveNetworkInfo();

        }
        return null;

    }

    //Checking the possibility of real Internet connection due to the limitations of the interface
    public static boolean isConnected(Context ctx) {
        NetworkInfo ni = getNetworkInfo(ctx);
        // A network that exists but is still connecting or is disconnected counts as not
        // connected.
        if (ni != null && ni.isConnected()) return true;
        Log.i("permission Error", "ACCESS_NETWORK_STATE not granted");
        return false;
    }

//Checking the speed of opportunities to detect mobile technologies
    private static boolean isConnectionFast(Context ctx) {
        NetworkInfo ni = getNetworkInfo(ctx);
        if (ni != null) {
            // Wi-Fi is accepted without checking its speed.
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                return true;
            else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The subtype holds a TelephonyManager NETWORK_TYPE constant; 2G types such as
                // GPRS, EDGE, CDMA and 1xRTT return false.
                int subType = ni.getSubtype();
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return true;
                    // NETWORK_TYPE_NR needs a compile SDK that defines it; as a compile-time
                    // constant it is inlined, so older devices still run this switch.
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return true;
                    // Any unlisted or unknown subtype, including NETWORK_TYPE_UNKNOWN, is treated
                    // as slow.
                    default:
                        return false;
                }
            } else {
                // Other transports such as Ethernet or Bluetooth are treated as slow.
                return false;
            }
        } else {
            Log.i("permission Error", "ACCESS_NETWORK_STATE not granted");
            return false;
        }
    }


}
