/*
 * Downloads a remote file on a background thread into a temp file under the app's private files
 * directory and reports the outcome through loadInterface. Separately, it sends device and app
 * details read from DataSaver to a fixed API endpoint and returns the response body as a string.
 * loader() hands out one shared instance, and removeLoader() drops it so the next call builds a
 * new one. Each download sets the directory field, so clearDirectory() only has a target after
 * loading() has reached setOutputFile at least once.
 */
package com.talrito.adpopsdk.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Loader {
    /**
     * Created on the first loader() call and cleared by removeLoader().
     */
    private static Loader loader = null;

    private final int TIMEOUT_CONNECTION = 5000;//5sec
    private final int TIMEOUT_SOCKET = 30000;//30sec
    /**
     * Stays null until setOutputFile runs; clearDirectory() reads it.
     */
    private File directory = null;


    public static Loader loader() {
        if (loader == null) {
            loader = new Loader();
        }
        return loader;
    }

    /**
     * Only clears the static reference; threads already started by loading() keep running and
     * still call their callback.
     */
    public void removeLoader() {
        loader = null;
    }

    private Loader() {

    }

    //loading result callback
    public interface loadInterface {
        /**
         * bool is true only with a non-null file and an empty error string; on failure f is null
         * and erorr names the stage that failed.
         */
        public void isload(boolean bool, File f, String erorr);
    }

    /**
     * Returns at once; the callback runs on the new worker thread, not the caller's, so UI work
     * inside it has to be posted back to the main thread.
     */
    public void loading(final String Url, final Context ctx, final loadInterface li) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL urlFile = new URL(Url);
                    HttpURLConnection urlConnection = (HttpURLConnection) urlFile.openConnection();
                    urlConnection.setReadTimeout(TIMEOUT_SOCKET);
                    urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
                    // Opening the input stream performs the request; a connect or read timeout or
                    // an HTTP error surfaces as IOException and is reported as "IOException 3".
                    InputStream is = urlConnection.getInputStream();
                    BufferedInputStream inStream = new BufferedInputStream(is, 1024);
                    // The temp file is created only after the response stream opened, so a failed
                    // connection leaves no file behind.
                    File path = setOutputFile(ctx);
                    FileOutputStream outStream = new FileOutputStream(path);

                    byte[] buff = new byte[1024];
                    int len;
                    try {
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        while ((len = inStream.read(buff)) != -1) {
                            outStream.write(buff, 0, len);
                        }
                    } catch (IOException e) {
                        li.isload(false, null, "IOException 1");
                        // Clearing path marks the download as failed so the later steps send no
                        // second callback.
                        path = null;
                    }

                    try {
                        outStream.flush();
                        outStream.close();
                        inStream.close();
                    } catch (IOException e) {
                        // Reports a close failure only if the copy succeeded, so each download
                        // triggers at most one callback.
                        if (path != null) {
                            li.isload(false, null, "IOException 2");
                        }
                        path = null;
                    }

                    if (path != null) {
                        li.isload(true, path, "");
                    }
                } catch (MalformedURLException e) {
                    li.isload(false, null, "MalformedURLException");
                } catch (IOException e) {
                    li.isload(false, null, "IOException 3");
                }
            }
        });
        thread.start();
    }

    //Downloading files

    private File setOutputFile(Context ctx) throws IOException {
        // Resolved against the application context so the path is the same whichever Context is
        // passed; on Android the leading slash in the child name still yields a subdirectory of
        // filesDir.
        directory = new File(ctx.getApplicationContext().getFilesDir(), "/talrito/downloads/");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // The prefix is the current time in milliseconds; createTempFile adds its own unique part,
        // so two downloads in the same millisecond still get distinct names.
        File file = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".tmp", directory);
        Log.i("file", file.getPath());
        return file;
    }

    /**
     * Deletes only entries one level down; non-empty subdirectories fail to delete and are left.
     * Any exception, including the NullPointerException from a null directory before the first
     * download, is swallowed, so nothing is deleted then.
     */
    public void clearDirectory() {
        try {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        } catch (Exception e) {

        }
    }



    //creating params as a query string
    private String generateParams(Activity ctx) {
        // Every value comes from DataSaver.ds(ctx); only the app title is URL-encoded, the others
        // are appended in their string form. Example: a 320x50 banner starts the string with
        // bannerWidth=320&bannerHeight=50.
        StringBuffer buffer = new StringBuffer("");
        buffer.append("bannerWidth=").append(DataSaver.ds(ctx).getBanerSize().getWidth());
        buffer.append("&").append("bannerHeight=").append(DataSaver.ds(ctx).getBanerSize().getHeight());
        buffer.append("&").append("idPublisher=").append(DataSaver.ds(ctx).getIdPublisher());
        buffer.append("&").append("nameApp=").append(Uri.encode(DataSaver.ds(ctx).getTitleApp()));
        buffer.append("&").append("versionApp=").append(DataSaver.ds(ctx).getVersionApp());
        buffer.append("&").append("screenWidth=").append(DataSaver.ds(ctx).getScreenWidth());
        buffer.append("&").append("screenHeight=").append(DataSaver.ds(ctx).getScreenHeight());
        buffer.append("&").append("idDevice=").append(DataSaver.ds(ctx).getIdDevice());
        buffer.append("&").append("AndroidVersion=").append(DataSaver.ds(ctx).getAndroidVersion());
        buffer.append("&").append("brandDevice=").append(DataSaver.ds(ctx).getBrandDevice());
        buffer.append("&").append("lang=").append(DataSaver.ds(ctx).getLanguage());
        buffer.append("&").append("orientation=").append(DataSaver.ds(ctx).getOrientation());
        buffer.append("&").append("ip=").append(DataSaver.ds(ctx).getIp());

        // Geolocation is added only when available, as latitude and longitude joined by a comma,
        // e.g. geolocation=55.7,37.6.
        if (DataSaver.ds(ctx).getGeoLocation() != null) {
            buffer.append("&").append("geolocation=").append(DataSaver.ds(ctx).getGeoLocation().getLatitude() + "," + DataSaver.ds(ctx).getGeoLocation().getLongitude());
        }

        Log.i("buffer", buffer.toString());
        return buffer.toString();
    }


    //main function for downloading banner from API
    public String requestBottomBaner(Activity ctx) {
        // Stays empty unless the server answers 200, so callers get an empty string on any failure
        // or non-OK status.
        String responce = "";
        try {
            String myURL = "http://url_to_api.ru/";
            // The parameters are written as the request body rather than appended to the URL.
            String parammetrs = generateParams(ctx);
            Log.i("params", parammetrs);

            InputStream is = null;
            try {
                URL url = new URL(myURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", Integer.toString(parammetrs.getBytes().length));
                OutputStream os = conn.getOutputStream();
                os.write(parammetrs.getBytes("UTF-8"));
                os.close();

                conn.connect();
                Log.i("conn", conn.toString());

                // getResponseCode blocks until the reply arrives; this whole method runs
                // synchronously on the calling thread, so it cannot be called from the Android
                // main thread.
                int responseCode = conn.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    // The whole body is buffered in memory and decoded as UTF-8.
                    responce = new String(baos.toByteArray(), "UTF-8");
                    is.close();
                }
                conn.disconnect();

            } catch (MalformedURLException ignored) {
            } catch (IOException ignored) {
            } catch (Exception ignored) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responce;
    }

}
