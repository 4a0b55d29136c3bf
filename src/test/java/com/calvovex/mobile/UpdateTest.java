/*
 * Tests of the update check, the OTA push to a connected TV, and the battery dim overlay. A local
 * HttpServer answers /api/version with the current value of version and answers every other path
 * with a 4 MiB patterned APK. Each check is started by tapping btnCheckUpdate, and its outcome is
 * read from the latest toast, the next started activity, or the packets the TV socket receives.
 * The @After method stops the server so its port and thread do not leak into later tests.
 */
package com.calvovex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.calvovex.mobile.net.TvDiscoveryClient;
import com.calvovex.shared.KageProtocol;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private HttpServer cloud;
    /**
     * This is read on the server's handler thread while the test thread writes it, hence volatile.
     */
    private volatile String version = "{}";
    // Larger than the socket buffers and the send queue together, so a TV that reads nothing stalls
    // the push with the queue full.
    private final byte[] apk = new byte[4 * 1024 * 1024];

    private String startCloud() throws Exception {
        // The pattern (byte)(i * 31) makes any dropped, repeated or reordered chunk show up in the
        // byte-for-byte compare below.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", ex -> {
            // Only /api/version returns the manifest; every other path returns the APK bytes.
            byte[] body = ex.getRequestURI().getPath().equals("/api/version") ? version.getBytes(StandardCharsets.UTF_8) : apk;
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        cloud.start();
        String base = "http://127.0.0.1:" + cloud.getAddress().getPort();
        TvDiscoveryClient.INSTANCE.setCloudBaseUrl(base);
        return base;
    }

    @After
    public void stopCloud() {
        if (cloud != null) cloud.stop(0);
    }

    private static String manifest(int mobileCode, String base, String tvUrl) {
        // The mobile versionCode varies per case, while the TV entry is fixed at versionCode 3. An
        // empty tvUrl gives a TV entry with no download.
        return "{\"mobile\":{\"versionCode\":" + mobileCode + ",\"versionName\":\"9.0\",\"apkUrl\":\"" + base + "/m.apk\"},"
            + "\"tv\":{\"versionCode\":3,\"versionName\":\"3.0\",\"apkUrl\":\"" + tvUrl + "\"}}";
    }

    @Test
    public void updateCheckInstallsLatestOrPushesTv() throws Exception {
        String base = startCloud();
        MainActivity a = TestSupport.launch().get();
        // This pumps the looper until any toast appears, so a toast produced during launch does
        // not get mistaken for a later check's result; the outcome is not asserted.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);

        // With mobile versionCode 2, the check is expected to start an install activity for a
        // content: URI with the APK MIME type.
        version = manifest(2, base, "");
        TestSupport.click(a, AppResources.id.btnCheckUpdate);
        Intent[] install = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
        assertEquals("content", install[0].getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install[0].getType());

        // With versionCode 1, the toast is expected to say the app is already up to date.
        version = manifest(1, base, "");
        TestSupport.click(a, AppResources.id.btnCheckUpdate);
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("أحدث"), 10000));

        // Nothing listens on loopback port 1, so the version fetch fails and the toast reports it.
        TvDiscoveryClient.INSTANCE.setCloudBaseUrl("http://127.0.0.1:1");
        TestSupport.click(a, AppResources.id.btnCheckUpdate);
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("تعذر"), 10000));
        TvDiscoveryClient.INSTANCE.setCloudBaseUrl(base);

        try (ServerSocket tv = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Socket s = TestSupport.connectTo(a, tv, 10000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Once a TV URL is present and a TV is connected, the check pushes the TV APK over the
            // link.
            version = manifest(1, base, base + "/tv.apk");
            TestSupport.click(a, AppResources.id.btnCheckUpdate);
            // Video configs queued while the chunks fill the queue cost the TV no chunk.
            Thread.sleep(2000);
            for (int i = 0; i < 30; i++) MainActivity.sendVideoConfig(a, 1280, 720, new byte[] {1});
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            boolean started = false;
            // The loop reads until OTA_END. The chunk payloads, concatenated in order, must equal
            // apk exactly, and other packet types are skipped.
            while (true) {
                KageProtocol.Packet p = KageProtocol.INSTANCE.readPacket(in);
                if (p.getType() == KageProtocol.TYPE_OTA_START) started = true;
                if (p.getType() == KageProtocol.TYPE_OTA_CHUNK) got.write(p.getPayload());
                if (p.getType() == KageProtocol.TYPE_OTA_END) break;
            }
            assertTrue(started);
            assertArrayEquals(apk, got.toByteArray());
            assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("تم إرسال"), 10000));

            // The TV goes away in the middle of a push: the phone says that it failed.
            TestSupport.click(a, AppResources.id.btnCheckUpdate);
            // The second push is given time to start before its socket is closed under it.
            Thread.sleep(2000);
            s.close();
            assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("فشل إرسال"), 10000));
        }
    }

    @Test
    public void batteryDimThenRestore() {
        MainActivity a = TestSupport.launch().get();
        View overlay = a.findViewById(AppResources.id.batteryDimOverlay);
        TestSupport.click(a, AppResources.id.btnBatteryDim);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(a.getWindow().getAttributes().screenBrightness < 0.1f && a.getWindow().getAttributes().screenBrightness >= 0f);
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, a.getWindow().getAttributes().screenBrightness, 0f);
    }
}
