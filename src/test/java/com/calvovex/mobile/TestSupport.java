/*
 * Helpers shared by the Robolectric tests for driving MainActivity and for building fake camera
 * frames. launch grants the camera permission before setup so the activity starts with it already
 * held. waitFor interleaves main-looper idling with short sleeps, so work posted by background
 * threads reaches the UI before a condition is checked. connectTo drives the typed-address connect
 * flow against a local ServerSocket. rgbaFrame builds an ImageProxy from java.lang.reflect.Proxy
 * objects over one direct RGBA buffer, and it records close() in the caller's flag.
 */
package com.calvovex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Shared by the tests: start MainActivity as the launcher does, wait, and fake camera frames. */
final class TestSupport {
    private TestSupport() {}

    /** MainActivity with the camera granted, created, started and resumed. */
    static ActivityController<MainActivity> launch() {
        // The grant has to come before setup(), because setup() runs create, start and resume, and
        // any permission check made during those calls already sees the camera as allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is absolute wall-clock time, so time spent inside the condition or in
        // looper work counts against timeoutMs. Callers such as waitFor(() -> false, 1500) use it
        // simply to pump the looper for about that long.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check so that runnables posted from other threads
            // run first; otherwise UI state set through post() would never be observed.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and reports failure rather than rechecking the
                // condition.
                return false;
            }
        }
        // One last idle and check after the deadline, so a condition that became true during the
        // final sleep still counts. With timeoutMs 0 this is the only check made.
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    static void click(MainActivity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
    }

    /**
     * Types the test TV socket's ip:port into edtPinOrIp, taps connect, and returns the phone's
     * connection, both waits bounded by timeoutMs.
     */
    static Socket connectTo(MainActivity a, ServerSocket tv, int timeoutMs) throws IOException {
        ((TextView) a.findViewById(AppResources.id.edtPinOrIp)).setText("127.0.0.1:" + tv.getLocalPort());
        click(a, AppResources.id.btnConnectCode);
        // Setting the timeout before accept() makes accept throw SocketTimeoutException if the
        // phone never dials in, rather than blocking forever.
        tv.setSoTimeout(timeoutMs);
        Socket s = tv.accept();
        // The same bound then applies to every read on the accepted connection.
        s.setSoTimeout(timeoutMs);
        return s;
    }

    /** An RGBA_8888 camera frame of the given ARGB pixels, as CameraX hands it to the analyzer. */
    static ImageProxy rgbaFrame(int width, int height, int[] argb, long timestampNs, AtomicBoolean closed) {
        // Four bytes per pixel, so a 160x160 frame needs 102400 bytes. The array must hold exactly
        // width*height values, or put() runs past the buffer's limit.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        for (int p : argb) {
            // ARGB is reordered to R, G, B, A. For example 0xFF000000 becomes 00 00 00 FF and
            // 0xFFFFFFFF becomes FF FF FF FF; >>> keeps the alpha byte from sign-extending.
            buf.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
        }
        // Position returns to 0 so that readers of getBuffer() see the frame from its first byte.
        buf.rewind();
        ImageProxy.PlaneProxy plane = (ImageProxy.PlaneProxy) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
            new Class<?>[] {ImageProxy.PlaneProxy.class}, (o, m, args) -> {
                switch (m.getName()) {
                    case "getBuffer": return buf;
                    // Rows are packed with no padding, so the row stride is exactly width * 4.
                    case "getRowStride": return width * 4;
                    case "getPixelStride": return 4;
                    // Only the listed method names answer; every other call on these proxies
                    // returns null.
                    default: return null;
                }
            });
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
            new Class<?>[] {ImageInfo.class}, (o, m, args) -> {
                switch (m.getName()) {
                    case "getTimestamp": return timestampNs;
                    case "getRotationDegrees": return 0;
                    default: return null;
                }
            });
        return (ImageProxy) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
            new Class<?>[] {ImageProxy.class}, (o, m, args) -> {
                switch (m.getName()) {
                    case "getWidth": return width;
                    case "getHeight": return height;
                    case "getFormat": return 1; // PixelFormat.RGBA_8888
                    // A single plane holds all four channels, because RGBA is one interleaved
                    // buffer.
                    case "getPlanes": return new ImageProxy.PlaneProxy[] {plane};
                    case "getImageInfo": return info;
                    // The flag lets a test assert that the analyzer released the frame.
                    case "close": closed.set(true); return null;
                    default: return null;
                }
            });
    }
}
