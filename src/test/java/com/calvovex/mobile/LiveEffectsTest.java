/*
 * Robolectric test that a fist moving fast with the katana effect chosen shows the katana banner
 * and makes the activity send an audio PCM packet to a loopback server socket. Fake hand landmarks
 * go in through HandLandmarker.feed and frames through MainActivityCallback.analyze, and each
 * frame is then drawn by calling the renderer directly.
 */
package com.calvovex.mobile;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.calvovex.mobile.vfx.AnimeVfxRenderer;
import com.calvovex.shared.AnimeEffect;
import com.calvovex.shared.KageProtocol;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveEffectsTest {
    private static final String KATANA_BANNER = "سيف الطاقة ⚔️";

    /** A fist: each fingertip curled back nearer the wrist than its middle joint. */
    private static List<NormalizedLandmark> fist(float x, float y) {
        float[] up = {0.10f, 0.16f, 0.13f, 0.08f};
        List<NormalizedLandmark> lm = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            // Landmark 0, the wrist, sits at (x, y). Landmarks 1 to 20 form five groups of four,
            // shifted in x by -0.04, -0.02, 0, 0.02 and 0.04, and raised by 0.10, 0.16, 0.13 and
            // 0.08 within each group, so each fourth point ends below the second and third.
            lm.add(NormalizedLandmark.create(x + (i == 0 ? 0 : (i - 1) / 4 - 2) * 0.02f, y - (i == 0 ? 0 : up[(i - 1) % 4]), 0));
        }
        return lm;
    }

    @Test
    public void fastFistWithKatanaShowsBannerAndSendsSlashSound() throws Exception {
        // Port 0 takes any free port; the loopback server receives what the activity streams.
        try (ServerSocket tv = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            MainActivity a = TestSupport.launch().get();
            Socket s = TestSupport.connectTo(a, tv, 5000);
            ((ViewGroup) a.findViewById(AppResources.id.effectContainer)).getChildAt(AnimeEffect.KATANA_SLASH.ordinal()).performClick();
            AnimeVfxRenderer r = a.getRenderer();
            // The renderer's callbacks are called in the order it needs: created, changed to
            // 64x36, then frames.
            r.onSurfaceCreated(null, null);
            r.onSurfaceChanged(null, 64, 36);
            TextView move = a.findViewById(AppResources.id.txtActiveMove);
            MainActivityCallback analyzer = new MainActivityCallback(a, 0);
            int[] frame = {0};
            Runnable step = () -> {
                int i = frame[0]++;
                // The fist sweeps 0.12 (about 3.6 per second) each 33 ms frame.
                HandLandmarker.feed(List.of(fist(0.2f + (i % 6) * 0.12f, 0.6f)));
                // Frame timestamps advance by 33 ms, given in nanoseconds.
                analyzer.analyze(TestSupport.rgbaFrame(4, 4, new int[16], i * 33_000_000L, new AtomicBoolean()));
                r.onDrawFrame(null);
            };
            // processFrame drops frames until initAiEngine has made the models on its worker thread.
            assertTrue(TestSupport.waitFor(() -> {
                step.run();
                return a.getAiEngine().getLatestState().getHands().size() == 1;
            }, 10000));
            // Six more frames make one full sweep from x 0.2 to 0.8.
            for (int i = 0; i < 6; i++) step.run();
            assertTrue(move.getText().toString().equals(KATANA_BANNER));
            DataInputStream in = new DataInputStream(s.getInputStream());
            KageProtocol.Packet p;
            // Skips other packet types until the first audio PCM packet.
            do {
                p = KageProtocol.INSTANCE.readPacket(in);
            } while (p.getType() != KageProtocol.TYPE_AUDIO_PCM);
            assertTrue(p.getPayload().length > 0);
        }
    }
}
