/*
 * Tests Loader, a shared instance reached through Loader.loader(). Its loading method downloads a
 * URL into the app's files directory on a background thread and reports through an (ok, file,
 * error) callback. Its requestBottomBaner method sends the banner parameters to the ad API and
 * returns the answer. BannerApiStub, on a free local port, serves the files and, through the JVM's
 * HTTP proxy properties, stands in for the API. Each test resets the Loader first; afterwards the
 * stub is stopped and the proxy properties cleared, so nothing carries over between tests.
 */
package com.talrito.adpopsdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import com.talrito.adpopsdk.adborder.TalritoBorder;
import com.talrito.adpopsdk.stubs.BannerApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    private static final byte[] CONTENT = "banner image bytes".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private BannerApiStub stub;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nonLocalizedLabel = "HostApp";
        stub = new BannerApiStub();
        // Resets the shared Loader so that each test starts from it afresh.
        Loader.loader().removeLoader();
    }

    @After
    public void tearDown() {
        stub.stop();
        // These properties are JVM-wide. If left set, they would send later tests' HTTP through a
        // stopped stub.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // Loader.loading, waiting for its callback: {ok, file, error, callback thread}
    private Object[] download(String url) throws InterruptedException {
        // The callback runs on another thread, so its result goes through a blocking queue. The
        // 20-second poll fails the test instead of hanging it.
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        Loader.loader().loading(url, app, (ok, file, error) ->
                results.add(new Object[]{ok, file, error, Thread.currentThread()}));
        Object[] result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    @Test
    public void downloadsIntoFilesDirOnBackgroundThread() throws Exception {
        Object[] result = download(stub.serve("/files/ad.png", CONTENT));

        assertEquals(true, result[0]);
        // Success gives an empty error string, not null.
        assertEquals("", result[2]);
        assertNotSame(Thread.currentThread(), result[3]);
        File file = (File) result[1];
        assertTrue(file.getPath(), file.getPath().startsWith(app.getFilesDir().getPath()));
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void reportsBadUrlAndUnreachableServer() throws Exception {
        // A string that cannot parse as a URL fails with no file, and the error is the exception's
        // simple name.
        Object[] result = download("not a url");
        assertEquals(false, result[0]);
        assertNull(result[1]);
        assertEquals("MalformedURLException", result[2]);

        String url = stub.serve("/files/ad.png", CONTENT);
        stub.stop();
        result = download(url);
        assertEquals(false, result[0]);
        // A stopped server gives a different suffix from the lost connection in the next test.
        assertEquals("IOException 3", result[2]);
    }

    @Test
    public void connectionLostMidwayIsOnlyAFailure() throws Exception {
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        // A one-shot raw server that reads the request, sends a chunked header and one 4-byte
        // chunk, then closes without the final zero chunk, so the body ends early.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "4\r\npart\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            Loader.loader().loading("http://127.0.0.1:" + server.getLocalPort() + "/ad.png", app,
                    (ok, file, error) -> results.add(new Object[]{ok, error}));

            assertArrayEquals(new Object[]{false, "IOException 1"}, results.poll(20, TimeUnit.SECONDS));
            // The failure must be the only callback: none more may follow within a second.
            assertNull(results.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void clearDirectoryDeletesDownloads() throws Exception {
        File file = (File) download(stub.serve("/files/ad.png", CONTENT))[1];
        assertTrue(file.exists());

        Loader.loader().clearDirectory();

        assertFalse(file.exists());
    }

    @Test
    public void requestsBannerFromApiWithTheBannerParams() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataSaver.ds(activity).removeSaver();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        TalritoBorder border = new TalritoBorder(activity);
        root.addView(border);
        border.setConfigBaner("pub-7", false);
        // Routes HTTP through the stub as a proxy, so the API request reaches it whatever its
        // host, and the stub echoes the sent parameters as HTML.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));

        String answer = Loader.loader().requestBottomBaner(activity);
        // On the default screen pub-7 gets 320x50, which the stub writes back into its div.
        assertTrue(answer, answer.contains("width:320px;height:50px\">Ad for pub-7"));

        stub.stop();
        // When the request fails, an empty string comes back rather than an exception.
        assertEquals("", Loader.loader().requestBottomBaner(activity));
    }
}
