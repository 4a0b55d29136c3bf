/*
 * Lets a person drive MainActivity by hand, as if on a device, through text commands on standard
 * input. Hand poses are set by building 21 landmarks and passing them to HandLandmarker.feed.
 * Camera frames run through MainActivityCallback.analyze, followed by a manual renderer frame.
 * After each command the looper is pumped, and a text dump of the visible views, any new toast,
 * any shown dialog and any started activity is printed. The fields keep the current hand position,
 * pose, frame clock and last printed toast between commands.
 */
package com.calvovex.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvovex.mobile.net.TvDiscoveryClient;
import com.calvovex.shared.AnimeEffect;
import com.calvovex.shared.ElementTheme;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: MainActivity under Robolectric, its host here. It points the
 * app's settings at this machine (system properties calvovex.cloud and calvovex.broadcast),
 * registers the host's H.264 encoder, starts the activity, prints the screen, then reads
 * commands from standard input, one a line, and prints the screen after each:
 *   type TEXT | click VIEW_ID | effect ID | theme ID | hand fist|open|peace|none [X Y] |
 *   frames N [DX DY] | qr TEXT | dialog ok | wait MS | show | quit
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private MainActivity a;
    /**
     * The hand centre is in the same normalized 0..1 coordinates as the landmarks.
     */
    private float handX = 0.3f;
    private float handY = 0.5f;
    private String pose = "none";
    /**
     * The frame clock starts at 1 s and advances 33 ms for each analyzed frame, so timestamps keep
     * rising.
     */
    private long frameNs = 1_000_000_000L;
    /**
     * Remembering the last toast lets show() print a toast only when it changes.
     */
    private String lastToast;

    @Test
    public void run() throws Exception {
        // Each system property overrides the setting; without it the setting's current value is
        // kept.
        TvDiscoveryClient.INSTANCE.setCloudBaseUrl(System.getProperty("calvovex.cloud", TvDiscoveryClient.INSTANCE.getCloudBaseUrl()));
        TvDiscoveryClient.INSTANCE.setBroadcastAddress(System.getProperty("calvovex.broadcast", TvDiscoveryClient.INSTANCE.getBroadcastAddress()));
        // The fake H.264 encoder copies input straight to output. Both sizes are 4 << 20 (4 MiB).
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, (in, out) -> out.put(in)));
        ActivityController<MainActivity> c = TestSupport.launch();
        a = c.get();
        // The renderer gets these calls by hand with null GL objects and a 640x360 surface, since
        // no real GL surface is involved.
        a.getRenderer().onSurfaceCreated(null, null);
        a.getRenderer().onSurfaceChanged(null, 640, 360);
        // The looper is pumped for 1.5 s so startup work posted to the main thread has run before
        // the first dump.
        TestSupport.waitFor(() -> false, 1500);
        show("started");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // The line splits at its first run of whitespace into a command word and the rest; a
            // bare command gets "" as its argument.
            String[] w = line.trim().split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "type": ((TextView) a.findViewById(AppResources.id.edtPinOrIp)).setText(arg); break;
                // The view ID is looked up by reflection on AppResources.id, so an unknown name
                // throws NoSuchFieldException and ends the run.
                case "click": a.findViewById(AppResources.id.class.getField(arg).getInt(null)).performClick(); break;
                // The effect's enum ordinal is used as the child index, so this relies on the
                // container's children being in enum order; theme works the same way.
                case "effect": ((ViewGroup) a.findViewById(AppResources.id.effectContainer)).getChildAt(AnimeEffect.Companion.fromId(arg).ordinal()).performClick(); break;
                case "theme": ((ViewGroup) a.findViewById(AppResources.id.themeContainer)).getChildAt(ElementTheme.Companion.fromId(arg).ordinal()).performClick(); break;
                case "hand": hand(arg.split("\\s+")); break;
                case "frames": frames(arg.split("\\s+")); break;
                case "qr": qr(arg); break;
                // This taps the positive button of the most recent AlertDialog.
                case "dialog": ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); break;
                case "wait": TestSupport.waitFor(() -> false, Long.parseLong(arg)); break;
                case "quit": c.pause().stop().destroy(); return;
                // Unknown commands do nothing, but the screen is still printed.
                default: break;
            }
            // A 300 ms pump lets posted UI updates land before the screen is printed.
            TestSupport.waitFor(() -> false, 300);
            show(line);
        }
        c.pause().stop().destroy();
    }

    private void hand(String[] w) {
        pose = w[0];
        // The position changes only when both X and Y are given.
        if (w.length > 2) {
            handX = Float.parseFloat(w[1]);
            handY = Float.parseFloat(w[2]);
        }
        // Pose none passes an empty list, meaning no hand.
        HandLandmarker.feed(pose.equals("none") ? Collections.emptyList() : Collections.singletonList(landmarks()));
    }

    /** 21 landmarks: wrist below the palm; each finger's tip beyond its middle joint when extended. */
    private List<NormalizedLandmark> landmarks() {
        List<NormalizedLandmark> lm = new ArrayList<>();
        // The wrist sits 0.12 below the hand centre, and the five fingers are spread 0.035 apart
        // in x around handX.
        lm.add(NormalizedLandmark.create(handX, handY + 0.12f, 0f));
        for (int f = 0; f < 5; f++) {
            float x = handX + (f - 2) * 0.035f;
            boolean out = pose.equals("open") || (pose.equals("peace") && (f == 1 || f == 2));
            // Extended fingers rise to 0.15 above the centre. Curled fingers rise to 0.06 and fold
            // back to 0.03 below it. For peace only f = 1 and f = 2 rise.
            float[] ys = out ? new float[] {0f, -0.06f, -0.1f, -0.15f} : new float[] {0f, -0.06f, -0.02f, 0.03f};
            for (float dy : ys) lm.add(NormalizedLandmark.create(x, handY + dy, 0f));
        }
        return lm;
    }

    /** N camera frames through the app's analyzer, each followed by a renderer frame, 33 ms apart. */
    private void frames(String[] w) throws Exception {
        int n = Integer.parseInt(w[0]);
        // A move is applied only when both DX and DY are given; otherwise the hand stays still.
        float dx = w.length > 2 ? Float.parseFloat(w[1]) : 0f;
        float dy = w.length > 2 ? Float.parseFloat(w[2]) : 0f;
        for (int i = 0; i < n; i++) {
            // For a present hand the move is applied and fresh landmarks are fed before every
            // frame.
            if (!pose.equals("none")) {
                handX += dx;
                handY += dy;
                HandLandmarker.feed(Collections.singletonList(landmarks()));
            }
            // The 64x36 frame is all zero pixels; the hand comes from the landmarks fed above, not
            // from the image.
            analyze(new int[64 * 36], 64, 36);
            a.getRenderer().onDrawFrame(null);
            TestSupport.waitFor(() -> false, 33);
        }
    }

    private void qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] px = new int[200 * 200];
        // Pixel i is (i % 200, i / 200): set modules are opaque black, the rest opaque white.
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        analyze(px, 200, 200);
    }

    private void analyze(int[] px, int width, int height) {
        frameNs += 33_000_000L;
        // The close flag is discarded here, since nothing checks it.
        new MainActivityCallback(a, 0).analyze(TestSupport.rgbaFrame(width, height, px, frameNs, new AtomicBoolean()));
    }

    private void show(String after) {
        StringBuilder sb = new StringBuilder("== screen after: " + after + "\n");
        dump(a.getWindow().getDecorView(), sb);
        String toast = ShadowToast.getTextOfLatestToast();
        // Each dump reports a toast only when its text differs from the one printed last.
        if (toast != null && !toast.equals(lastToast)) sb.append("toast: ").append(toast).append('\n');
        lastToast = toast;
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) sb.append("dialog: ").append(shadowOf(d).getTitle()).append(" | ").append(shadowOf(d).getMessage()).append('\n');
        // getNextStartedActivity consumes the intent, so each started activity is printed once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) sb.append("started: ").append(started).append('\n');
        System.out.print(sb);
        System.out.flush();
    }

    private static void dump(View v, StringBuilder sb) {
        // A view that is not VISIBLE hides its whole subtree, but the dim overlay's hidden state
        // is still reported.
        if (v.getVisibility() != View.VISIBLE) {
            if (v.getId() == AppResources.id.batteryDimOverlay) sb.append("[dim overlay hidden]\n");
            return;
        }
        if (v.getId() == AppResources.id.batteryDimOverlay) sb.append("[dim overlay shown: tap to restore]\n");
        if (v instanceof TextView) {
            // "* " marks a selected view, such as the chosen effect or theme; newlines are
            // flattened so each view takes one line.
            sb.append(v.isSelected() ? "* " : "  ").append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
