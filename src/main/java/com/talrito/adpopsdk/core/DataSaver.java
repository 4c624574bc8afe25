/*
 * A process-wide singleton that gathers app and device details (title, version, package, dp screen
 * size, device id, OS release, IP, language, orientation, brand and an optional location) and
 * assembles them into the ad request URL. ds(activity) creates the instance on its first call and
 * returns that same instance, ignoring its argument, until removeSaver clears the static
 * reference. collectData fills most fields, while directSizeBanner or setTestingSize must set the
 * banner size before getFullUrl, which dereferences it. getLocation requests one location update,
 * stores it, and passes it on through dataSaverListener so the caller can rebuild the URL with
 * coordinates.
 */
package com.talrito.adpopsdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talrito.adpopsdk.adborder.TalritoBorderConfig;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DataSaver {


    /**
     * Most string fields start as "-" and are replaced by collectData; language starts empty and
     * orientation null until set.
     */
    private static DataSaver dataSaver;

    private TalritoBorderConfig.Size banerSize = null;
    private String idPublisher = "-";
    private String titleApp = "-";
    private String versionApp = "-";
    private String packageNameId = "-";
    private int screenWidth = 0;
    private int screenHeight = 0;
    private String idDevice = "-";
    private String AndroidVersion = "-";
    private String brandDevice = "-";
    private String ip = "-";
    private Location geolocation = null;
    private String language = "";
    private String orientation;
    private LocationManager locationManager;
    private LocationListener locationListenerNetwork;
    private LocationListener locationListenerGps;
    private Activity context;

    /**
     * Only the static reference is cleared; this instance and its fields remain untouched, and the
     * next ds call builds a fresh one.
     */
    public void removeSaver() {
        dataSaver = null;
    }

    private dataSaverListener mListener;

    public void setDataSaverListner(dataSaverListener listner) {
        mListener = listner;
    }

    public dataSaverListener getDataSaverListener() {
        return mListener;
    }

    private DataSaver(Activity ctx) {
        this.context = ctx;
    }

    /**
     * Creates two listeners that each store the fix, remove all updates and notify mListener, then
     * requests one update using GPS if it is enabled, else network. Returns true even when neither
     * provider is enabled and nothing was requested; returns false only on a SecurityException.
     */
    public boolean getLocation() {
        try {
            locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // requestSingleUpdate with a Criteria picks the provider from the criteria, so the two
            // branches below differ only in which listener object gets registered.
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locationListenerNetwork = new LocationListener() {
                public void onLocationChanged(Location location) {
                    setGeoLocation(location);
                    // Updates are removed and the location stored before mListener runs, so a URL
                    // built in the callback already includes s_geoloc.
                    stopGetLocation();
                    if (mListener != null) {
                        mListener.onLocationAvailable(location);
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                // Disabling the provider drops both listeners without calling mListener.
                public void onProviderDisabled(String provider) {
                    stopGetLocation();
                }
            };

            locationListenerGps = new LocationListener() {
                public void onLocationChanged(Location location) {
                    setGeoLocation(location);
                    stopGetLocation();
                    if (mListener != null) {
                        mListener.onLocationAvailable(location);
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                    stopGetLocation();
                }
            };

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A null Looper means the callback arrives on the calling thread's looper.
                locationManager.requestSingleUpdate(criteria, locationListenerGps, null);
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestSingleUpdate(criteria, locationListenerNetwork, null);
            }
            return true;
        } catch (SecurityException e) {
            Log.i("Error", "not permission");
            return false;
        }
    }

    /**
     * Removes whichever listeners are registered and nulls all three references, so repeated calls
     * do nothing more.
     */
    public void stopGetLocation(){
        if (locationManager != null) {
            if (locationListenerNetwork != null){
                locationManager.removeUpdates(locationListenerNetwork);
            }
            if (locationListenerGps != null){
                locationManager.removeUpdates(locationListenerGps);
            }

        }
        locationListenerNetwork = null;
        locationListenerGps = null;
        locationManager = null;
    }

    /**
     * The first caller's activity becomes the context for all later calls until removeSaver runs.
     */
    public static DataSaver ds(Activity ctx) {
        if (dataSaver == null)
            dataSaver = new DataSaver(ctx);
        return dataSaver;
    }

    /**
     * Banner size is not set here; it comes from directSizeBanner or setTestingSize.
     */
    public void collectData() {
        setTitleApp();
        setScreenSize();
        setVersionApp();
        setIdDevice();
        setAndroidVersion();
        setIp();
        setLanguage();
        setOrientation();
        setBrandDevice();
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation() {
        // Any orientation other than portrait, including undefined or square, is reported as
        // landscape.
        orientation = (context.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" :
                "landscape";
    }


    public TalritoBorderConfig.Size getBanerSize() {
        return banerSize;
    }

    public void setIdPublisher(String idPublisher) {
        this.idPublisher = idPublisher;
    }

    public String getIdPublisher() {
        return idPublisher;
    }

    public void setTitleApp() {
        ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the manifest label is plain text rather than a string resource, in
        // which case the non-localized label is used.
        titleApp = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getApplicationContext().getString(stringId);
    }

    public String getTitleApp() {
        return titleApp;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage() {
        Locale locale = Locale.getDefault();
        language = locale.getLanguage();
    }

    public void setVersionApp() {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            versionApp = pInfo.versionName;
            packageNameId = context.getApplicationContext().getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure versionApp becomes empty and packageNameId keeps its "-"
            // placeholder.
            versionApp = "";
        }
    }

    public String getVersionApp() {
        return versionApp;
    }

    public String getPackageNameId() {
        return packageNameId;
    }

    public void setScreenSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Pixels divided by density give dp, truncated: 1080 px at density 3.0 gives 360, and 1440
        // px at 3.5 gives 411 (411.43).
        screenHeight = (int) (displaymetrics.heightPixels / displaymetrics.density);
        screenWidth = (int) (displaymetrics.widthPixels / displaymetrics.density);
    }


    public void setTestingSize() {
        banerSize = TalritoBorderConfig.BANNER_320x50;
    }

    public int getScreenWidth() {
        // Zero means not yet measured, so the first read measures the screen lazily.
        if (screenWidth == 0)
            setScreenSize();
        return screenWidth;
    }

    public int getScreenHeight() {
        if (screenHeight == 0)
            setScreenSize();
        return screenHeight;
    }

    @SuppressLint("HardwareIds")
    public void setIdDevice() {
        try{
            TelephonyManager tm = (TelephonyManager)
                    context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // The telephony id is tried first, and ANDROID_ID is used when that is null or
                // empty. An exception such as a missing READ_PHONE_STATE permission skips the
                // fallback and leaves the previous value, initially "-".
                idDevice = tm.getDeviceId();
            }
            if (idDevice == null || idDevice.length() ==0){
                idDevice = Settings.Secure.getString(
                        context.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );
            }
        } catch (Exception e){
            Log.i("error", "READ_PHONE_STATE not granted");
        }

    }

    public String getIdDevice() {
        return idDevice;
    }


    public void setAndroidVersion() {
        AndroidVersion = Build.VERSION.RELEASE;
    }

    public String getAndroidVersion() {
        return AndroidVersion;
    }

    public void setGeoLocation(Location geoLocation) {
        this.geolocation = geoLocation;
    }

    public Location getGeoLocation() {
        return geolocation;
    }

    public void setBrandDevice() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer is prefixed unless the model already starts with it, case-sensitively,
        // then each whitespace run becomes one underscore: manufacturer Acme with model "Phone 2"
        // or "Acme Phone 2" both give Acme_Phone_2.
        if (model.startsWith(manufacturer)) {
            brandDevice = model;
        } else {
            brandDevice = manufacturer + "_" + model;
        }
        brandDevice = brandDevice.replaceAll("\\s+", "_");
    }

    /**
     * Returns the first non-loopback address of the requested family, scanning interfaces in
     * enumeration order; any exception or no match yields an empty string.
     */
    private static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Addresses containing a colon are treated as IPv6.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // drop the IPv6 zone suffix
                                int delim = sAddr.indexOf('%');
                                // For example, fe80::1%wlan0 becomes FE80::1.
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Appends the fields in a fixed order as query parameters. Only the app title is URL-encoded;
     * the other values go in raw. s_geoloc is added only after a location fix, and the language is
     * sent twice, as s_deflang and s_langs. Reading the banner size throws when it has not been
     * set.
     */
    public String getFullUrl() {
        StringBuilder result = new StringBuilder();
        String CODE_VERSION = "029";
        String URL = "http://adserver.example/";
        String PRIMARY_SRC = "adsn2";
        result.append(URL);
        result.append("?src=");
        result.append(PRIMARY_SRC);
        result.append("&ver=");
        result.append(CODE_VERSION);
        result.append("&s_w=");
        result.append(getBanerSize().getWidth());
        result.append("&s_h=");
        result.append(getBanerSize().getHeight());
        result.append("&s_pub=");
        result.append(idPublisher);
        result.append("&uniqId=");
        result.append(getPackageNameId());
        result.append("&s_subid=1075");
        result.append("&s_appname=");
        result.append(Uri.encode(getTitleApp()));
        result.append("&s_appver=");
        result.append(getVersionApp());
        result.append("&s_deviceuid=");
        result.append(getIdDevice());
        result.append("&s_devicebrand=");
        result.append(getBrandDevice());
        result.append("&winw=");
        result.append(getScreenWidth());
        result.append("&winh=");
        result.append(getScreenHeight());
        result.append("&ip=");
        result.append(getIp());
        if (getGeoLocation() != null) {
            result.append("&s_geoloc=");
            result.append(getGeoLocation().getLatitude());
            result.append(",");
            result.append(getGeoLocation().getLongitude());
        }
        result.append("&s_secure=0");
        result.append("&s_orien=");
        result.append(getOrientation());
        result.append("&s_deflang=");
        result.append(getLanguage());
        result.append("&s_langs=");
        result.append(getLanguage());
        result.append("&s_order=1");

        return result.toString();
    }

    public String getBrandDevice() {
        return brandDevice;
    }

    /**
     * IPv4 is preferred; IPv6 is the fallback, and an empty string remains when neither exists.
     */
    public void setIp() {
        ip = getIPAddress(true);
        if (ip.equals("")) {
            ip = getIPAddress(false);
        }
    }

    public String getIp() {
        return ip;
    }

    /**
     * Buckets the dp screen width into a banner size: below 360 gives the 320x50 constant, 360 to
     * 374 the 360 one, 375 to 467 the 375 one, and so on up to 800 or more. For example, a 411 dp
     * phone gets the 375x50 size. The first check calls getScreenWidth, which measures the screen
     * if needed; later checks read the field directly. Returns null only when an exception is
     * caught.
     */
    public TalritoBorderConfig.Size directSizeBanner() {
        try {
            if (getScreenWidth() < 360) {
                banerSize = TalritoBorderConfig.BANNER_320x50;
            } else if (screenWidth >= 360 && screenWidth < 375) {
                banerSize = TalritoBorderConfig.BANNER_360x50;
            } else if (screenWidth >= 375 && screenWidth < 468) {
                banerSize = TalritoBorderConfig.BANNER_375x50;
            } else if (screenWidth >= 468 && screenWidth < 728) {
                banerSize = TalritoBorderConfig.BANNER_468x60;
            } else if (screenWidth >= 728 && screenWidth < 768) {
                banerSize = TalritoBorderConfig.BANNER_728x90;
            } else if (screenWidth >= 768 && screenWidth < 800) {
                banerSize = TalritoBorderConfig.BANNER_768x90;
            } else if (screenWidth >= 800) {
                banerSize = TalritoBorderConfig.BANNER_800x90;
            }
            return banerSize;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Receives the single location fix obtained by getLocation.
     */
    public interface dataSaverListener {
        void onLocationAvailable(Location location);
    }
}
