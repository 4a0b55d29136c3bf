/*
 * Unit tests of the gesture engine, the smoothing filters, the particle ring buffer and the
 * sound-effect chunker. Synthetic 21-point hands are built by hand() and fed through step(), which
 * calls one shared AnimeGestureEngine. Because of that, charge, cooldown and domain state carry
 * from one step to the next, and the order of steps matters. Some timing checks use Thread.sleep,
 * so these tests depend on wall-clock time.
 */
package com.calvovex.mobile.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvovex.mobile.vfx.AnimeSfxEngine;
import com.calvovex.mobile.vfx.ParticleSystem;
import com.calvovex.shared.AnimeEffect;
import com.calvovex.shared.ElementTheme;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric's sandbox: kotlin.random reads android.os.Build, which outside it would fail for
// every later test in this JVM.
@RunWith(RobolectricTestRunner.class)
public class GestureRulesTest {
    /**
     * One engine per test instance, so every step() in a test builds on the state left by the
     * previous step.
     */
    private final AnimeGestureEngine engine = new AnimeGestureEngine();

    /** A hand at palm (x, y); the flags say which of index, middle, ring, pinky are extended. */
    private static TrackedHand hand(float x, float y, float vx, boolean... ext) {
        // The layout is the wrist at index 0, then four points per finger (f = 0 for the thumb
        // through f = 4 for the pinky). The thumb is always curled, since ext[f - 1] is consulted
        // only for f > 0.
        List<Vec2> lm = new ArrayList<>();
        Vec2 wrist = new Vec2(x, y + 0.1f);
        lm.add(wrist);
        for (int i = 1; i < 21; i++) {
            int f = (i - 1) / 4;
            // The rises above the wrist are 0.10, 0.16 and 0.13, then 0.25 for an extended tip or
            // 0.08 for a curled one. For hand(0.5, 0.5, 0, true), the index tip (index 8) sits at
            // y 0.6 - 0.25 = 0.35.
            float[] up = {0.10f, 0.16f, 0.13f, f > 0 && ext.length >= f && ext[f - 1] ? 0.25f : 0.08f};
            lm.add(new Vec2(x + (f - 2) * 0.04f, wrist.getY() - up[(i - 1) % 4]));
        }
        // Landmark 9 is the middle finger's first point, directly above the wrist. For y = 0.5 the
        // wrist is at 0.6 and that point at 0.5, so the palm is (x, 0.55).
        Vec2 palm = new Vec2((wrist.getX() + lm.get(9).getX()) / 2, (wrist.getY() + lm.get(9).getY()) / 2);
        // The velocity given is used on x, y velocity is 0, and |vx| is the last value; landmark
        // 8, the index tip, is passed separately.
        return new TrackedHand(lm, palm, wrist, lm.get(8), vx, 0f, Math.abs(vx));
    }

    private VfxRenderState step(AnimeEffect effect, TrackedHand... hands) {
        // Every frame has timestamp 0L and the FIRE theme; the other frame fields are null.
        return engine.update(new AiFrameState(0L, List.of(hands), null, null, null, null), effect, ElementTheme.FIRE, 0.1f);
    }

    @Test
    public void beamJudgementCutOrbAndDomain() throws Exception {
        AnimeEffect beam = AnimeEffect.KAMEHAMEHA;
        // Hands at 0.45 and 0.55 are close together, which starts a charge on the first step.
        VfxRenderState s = step(beam, hand(0.45f, 0.5f, 0f), hand(0.55f, 0.5f, 0f));
        assertTrue(s.getBeam().getCharging() && s.getPendingSfx().contains(SfxEvent.ORB_CHARGE));
        // Parting the hands before the charge passes 0.45 fires nothing.
        assertFalse(step(beam, hand(0.1f, 0.5f, 0f), hand(0.9f, 0.5f, 0f)).getBeam().getFiring());
        // Seven more close-hand steps build the charge so that parting the hands fires the beam.
        for (int i = 0; i < 7; i++) s = step(beam, hand(0.45f, 0.5f, 0f), hand(0.55f, 0.5f, 0f));
        assertEquals("شحن شعاع الطاقة ⚡", s.getDetectedLabel());
        s = step(beam, hand(0.1f, 0.5f, 0f), hand(0.9f, 0.5f, 0f));
        assertTrue(s.getBeam().getFiring() && s.getPendingSfx().contains(SfxEvent.BEAM_BLAST));
        assertTrue(s.getAuraIntensity() > 0f);

        AnimeEffect cut = AnimeEffect.JUDGEMENT_CUT;
        // A vx of 2.5 registers as a fast swing, which turns the katana on and emits a slash
        // sound.
        s = step(cut, hand(0.5f, 0.5f, 2.5f));
        assertTrue(s.getKatana().getActive() && s.getPendingSfx().contains(SfxEvent.KATANA_SLASH));
        int lines = s.getCutLines().size();
        // A still fist under 120 ms after the slash is too soon; about 200 ms after, it cuts once.
        assertEquals(lines, step(cut, hand(0.5f, 0.5f, 0.1f)).getCutLines().size());
        Thread.sleep(200);
        s = step(cut, hand(0.5f, 0.5f, 0.1f));
        assertTrue(s.getPendingSfx().contains(SfxEvent.JUDGEMENT_CUT));
        // One judgement cut adds exactly 14 cut lines.
        assertEquals(14, s.getCutLines().size() - lines);
        Thread.sleep(200);
        // Another 200 ms later the same still fist does not cut again; one slash allows only one
        // cut.
        assertFalse(step(cut, hand(0.5f, 0.5f, 0.1f)).getPendingSfx().contains(SfxEvent.JUDGEMENT_CUT));

        AnimeEffect orb = AnimeEffect.ENERGY_ORB;
        // Seven open-palm steps grow the orb's charge past 0.55 and its radius past 0.12.
        for (int i = 0; i < 7; i++) s = step(orb, hand(0.3f, 0.5f, 0f, true, true, true, true));
        assertTrue(s.getOrb().getActive() && s.getOrb().getCharge() > 0.55f && s.getOrb().getRadius() > 0.12f);
        // A vx of 3 throws the orb. The following hand-less step shows it thrown and moved right
        // of 0.3.
        step(orb, hand(0.3f, 0.5f, 3f, true, true, true, true));
        s = step(orb);
        assertTrue(s.getOrb().getThrown() && s.getOrb().getX() > 0.3f);
        boolean burst = false;
        // The orb is given up to 10 hand-less steps to explode, after which it is inactive.
        for (int i = 0; i < 10 && !burst; i++) burst = step(orb).getPendingSfx().contains(SfxEvent.ORB_EXPLODE);
        assertTrue(burst);
        assertFalse(step(orb).getOrb().getActive());

        // Index and middle extended with the rest curled (a peace sign) is picked up under
        // AUTO_GESTURE as Domain Expansion.
        s = step(AnimeEffect.AUTO_GESTURE, hand(0.5f, 0.5f, 0f, true, true, false, false));
        assertEquals("توسيع المجال (Domain Expansion) 🌌", s.getDetectedLabel());
        assertTrue(s.getPendingSfx().contains(SfxEvent.DOMAIN_SHATTER) && s.getDomainIntensity() > 0f);
        // Holding the pose saturates the intensity at exactly 1; a step with no hand starts it
        // fading.
        for (int i = 0; i < 5; i++) s = step(AnimeEffect.AUTO_GESTURE, hand(0.5f, 0.5f, 0f, true, true, false, false));
        assertEquals(1f, s.getDomainIntensity(), 0f);
        assertTrue(step(AnimeEffect.AUTO_GESTURE).getDomainIntensity() < 1f);
    }

    @Test
    public void filtersSmoothAndRestartOnOlderTime() {
        OneEuroFilter f = new OneEuroFilter();
        // The first sample passes through unchanged. A second sample 33 ms later is smoothed to
        // somewhere in (0, 0.5).
        assertEquals(0f, f.filter(0f, 1.0), 0f);
        float smoothed = f.filter(1f, 1.033);
        assertTrue(smoothed > 0f && smoothed < 0.5f);
        // A timestamp earlier than the last one (1.0 < 1.033) restarts the filter, so it returns
        // the raw 5.
        assertEquals(5f, f.filter(5f, 1.0), 0f);
        Point2DFilter p = new Point2DFilter();
        p.filter(0f, 0f, 2.0);
        kotlin.Pair<Float, Float> q = p.filter(1f, 1f, 2.033);
        // The point filter smooths each axis the same way, so equal inputs give equal outputs; its
        // restart at 2.0 returns (3, 4) raw.
        assertEquals(q.getFirst(), q.getSecond());
        assertTrue(q.getFirst() > 0f && q.getFirst() < 1f);
        q = p.filter(3f, 4f, 2.0);
        assertEquals(3f, q.getFirst(), 0f);
        assertEquals(4f, q.getSecond(), 0f);
    }

    @Test
    public void particlesOverwriteTheRingAndPackOnlyLiveOnes() {
        // The capacity is 4, but 3 burst particles plus 3 motes make 6, so the ring overwrites the
        // oldest and 4 stay live.
        ParticleSystem ps = new ParticleSystem(4);
        ps.emitBurst(0.5f, 0.5f, 3, 0.1f, 0.2f, 10f, new float[] {1f, 0f, 0f}, 0f);
        ps.emitAuraMotes(3, new float[] {0f, 0f, 1f});
        ps.updateAndPack(0.01f);
        FloatBuffer fb = ps.getFloatBuffer();
        assertEquals(4, ps.getActiveCount());
        int blue = 0;
        for (int i = 0; i < 4; i++) {
            // Each particle packs 7 floats; offset 1 is y and offsets 4 to 6 are the colour
            // channels. Blue motes have channel 6 at 1 and channel 4 at 0.
            if (fb.get(i * 7 + 6) == 1f && fb.get(i * 7 + 4) == 0f) {
                blue++;
                // Motes start low on screen (y down), so low in NDC (y up).
                assertTrue(fb.get(i * 7 + 1) < -0.6f);
            }
        }
        // All three motes survive, so only one burst particle remains.
        assertEquals(3, blue);
        // After a 1.2 step every earlier particle has died, since only the 2 new green motes are
        // active afterwards.
        ps.updateAndPack(1.2f);
        ps.emitAuraMotes(2, new float[] {0f, 1f, 0f});
        ps.updateAndPack(0.01f);
        // Two live particles times 7 floats gives a limit of 14. Offsets 5 and 12 are the green
        // channel of each, read through fb fetched earlier.
        assertEquals(14, ps.getFloatBuffer().limit());
        assertTrue(ps.getActiveCount() == 2 && fb.get(5) == 1f && fb.get(12) == 1f);
    }

    @Test
    public void sfxComesInChunksAndNotWhenOff() throws Exception {
        List<byte[]> chunks = new CopyOnWriteArrayList<>();
        AnimeSfxEngine sfx = new AnimeSfxEngine(c -> {
            chunks.add((byte[]) c);
            return Unit.INSTANCE;
        });
        sfx.trigger(SfxEvent.KATANA_SLASH);
        int total = 0;
        // The check polls up to 100 times at 20 ms, so a slash has about 2 s to deliver its 11520
        // bytes.
        for (int i = 0; i < 100 && total < 11520; i++) {
            Thread.sleep(20);
            total = chunks.stream().mapToInt(b -> b.length).sum();
        }
        assertEquals(11520, total);
        // Every chunk is at most 4096 bytes and has an even length.
        assertTrue(chunks.stream().allMatch(b -> b.length <= 4096 && b.length % 2 == 0));
        chunks.clear();
        sfx.setEnabled(false);
        sfx.trigger(SfxEvent.BEAM_BLAST);
        Thread.sleep(200);
        // A trigger made while disabled delivers nothing within 200 ms.
        assertTrue(chunks.isEmpty());
    }
}
