/*
 * Robolectric tests of streaming over loopback. The tv helper accepts one connection on a
 * background thread and collects its packets, and last and word pick packets and big-endian ints
 * out of them. The first test connects the activity by typing host and port, then drives analysis
 * and drawing until packet types 1, 2 and 3 arrive, and checks sizes, a quality switch and
 * recording to an .mp4 file. The second uses KageStreamClient alone, blocking its onConnected
 * callback to fill the send queue, then checks which packets survive and that the video config
 * comes first on each new connection.
 */
package com.calvovex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import com.calvovex.mobile.net.KageStreamClient;
import com.calvovex.mobile.vfx.AnimeVfxRenderer;
import com.calvovex.shared.AnimeEffect;
import com.calvovex.shared.KageProtocol;
import com.calvovex.shared.KageProtocol.Packet;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    /** A TV: takes one connection and keeps every packet it reads. */
    private static List<Packet> tv(ServerSocket server) {
        // Copy-on-write, because the test thread reads the list while the reader thread appends.
        List<Packet> got = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // Reads until readPacket returns null; an exception when the socket closes also
                // ends the loop.
                for (Packet p; (p = KageProtocol.INSTANCE.readPacket(in)) != null; ) got.add(p);
            } catch (Exception e) {
                // Closed.
            }
        }).start();
        return got;
    }

    /**
     * Returns the last packet of the given type, or null when none arrived.
     */
    private static Packet last(List<Packet> got, int type) {
        Packet found = null;
        for (Packet p : got) if (p.getType() == type) found = p;
        return found;
    }

    private static int word(Packet p, int at) {
        // Reads big-endian, the ByteBuffer default, at a byte offset.
        return ByteBuffer.wrap(p.getPayload()).getInt(at);
    }

    @Test
    public void connectedRendererStreamsVideoAndSoundAndRecords() throws Exception {
        // The fake encoder outputs the size of each raw frame it is fed (little-endian).
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 16,
            (in, out) -> { out.putInt(in.remaining()); in.position(in.limit()); }));
        // A backlog of 5 lets several connections queue.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        List<Packet> got = tv(server);
        ActivityController<MainActivity> c = TestSupport.launch();
        MainActivity a = c.get();
        ((ViewGroup) a.findViewById(AppResources.id.effectContainer)).getChildAt(AnimeEffect.CHIDORI.ordinal()).performClick();
        ((EditText) a.findViewById(AppResources.id.edtPinOrIp)).setText("127.0.0.1:" + server.getLocalPort());
        TestSupport.click(a, AppResources.id.btnConnectCode);
        // Waits for the activity to create its video encoder after connecting.
        assertTrue(TestSupport.waitFor(() -> a.getVideoEncoder() != null, 10000));
        AnimeVfxRenderer r = a.getRenderer();
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 64, 36);
        // A hand in view with Chidori chosen: each drawn frame zaps, and the zap's sound reaches the TV.
        List<NormalizedLandmark> hand = new ArrayList<>();
        // A 21-landmark hand running up and to the right from (0.4, 0.6).
        for (int i = 0; i < 21; i++) hand.add(NormalizedLandmark.create(0.4f + i * 0.01f, 0.6f - i * 0.015f, 0f));
        HandLandmarker.feed(List.of(hand));
        // Done once packet types 1, 2 and 3 have each arrived.
        BooleanSupplier all = () -> last(got, 1) != null && last(got, 2) != null && last(got, 3) != null;
        // At most 100 analysed and drawn frames, 30 ms apart.
        for (int i = 0; i < 100 && !all.getAsBoolean(); i++) {
            MainActivity.onAnalysisImage(a, TestSupport.rgbaFrame(4, 4, new int[16], i * 33_000_000L, new AtomicBoolean()));
            r.onDrawFrame(null);
            Thread.sleep(30);
        }
        assertTrue(TestSupport.waitFor(all, 5000));
        Packet config = last(got, 1);
        // The config carries width 1280 and height 720 in its first two words.
        assertEquals(1280, word(config, 0));
        assertEquals(720, word(config, 4));
        // The last config packet arrived before the last video packet.
        assertTrue(got.indexOf(config) < got.indexOf(last(got, 2)));
        // The frame was scaled to 1280x720 and handed over as YUV 4:2:0.
        assertEquals(1280 * 720 * 3 / 2, ByteBuffer.wrap(last(got, 2).getPayload(), 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());

        // The quality button switches to 1920x1080; the test draws one frame and waits for a
        // config with that size.
        TestSupport.click(a, AppResources.id.btnQuality);
        r.onDrawFrame(null);
        assertTrue(TestSupport.waitFor(() -> word(last(got, 1), 0) == 1920 && word(last(got, 1), 4) == 1080, 5000));

        // Recording spans two drawn frames, and stopping must leave exactly one non-empty .mp4 in
        // the files directory.
        TestSupport.click(a, AppResources.id.btnRecord);
        r.onDrawFrame(null);
        r.onDrawFrame(null);
        TestSupport.click(a, AppResources.id.btnRecord);
        File[] files = a.getFilesDir().listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
        c.pause().stop().destroy();
        server.close();
    }

    @Test
    public void fullQueueDropsOrdinaryEvictsForCriticalAndConfigGoesFirstOnEveryConnect() throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The sender sends nothing before onConnected returns, so the queue fills while it waits.
        CountDownLatch up = new CountDownLatch(1);
        CountDownLatch hold = new CountDownLatch(1);
        // The first callback counts up and blocks until hold is released; all three return
        // Unit.INSTANCE, as Kotlin function types need when implemented from Java.
        KageStreamClient client = new KageStreamClient(ip -> {
            up.countDown();
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return Unit.INSTANCE;
        }, why -> Unit.INSTANCE, (cmd, value) -> Unit.INSTANCE);
        List<Packet> first = tv(server);
        client.connect("127.0.0.1", server.getLocalPort());
        up.await();
        // 25 one-byte audio packets, then one video frame, while the sender is blocked.
        for (int i = 1; i <= 25; i++) client.sendAudioPcm(new byte[] {(byte) i});
        client.sendVideoFrame(7L, 1, new byte[] {42}, true);
        hold.countDown();
        // The 24 expected packets fit a queue of 24: audio 1 to 24 fill it, audio 25 is dropped,
        // and the video frame evicts audio 1, leaving audio 2 to 24 followed by the video.
        assertTrue(TestSupport.waitFor(() -> first.size() == 24, 5000));
        for (int i = 0; i < 23; i++) assertArrayEquals(new byte[] {(byte) (i + 2)}, first.get(i).getPayload());
        assertEquals(2, first.get(23).getType());

        // Both reconnections must receive this config first, with width 640 and 5 at byte 8,
        // matching the five bytes passed.
        client.sendVideoConfig(640, 360, new byte[] {0, 0, 0, 1, 0x67});
        for (int n = 0; n < 2; n++) {
            List<Packet> got = tv(server);
            client.connect("127.0.0.1", server.getLocalPort());
            assertTrue(TestSupport.waitFor(() -> !got.isEmpty(), 5000));
            assertEquals(1, got.get(0).getType());
            assertEquals(640, word(got.get(0), 0));
            assertEquals(5, word(got.get(0), 8));
        }
        // Ends the client's connection, then closes the server socket.
        client.disconnect();
        server.close();
    }
}
