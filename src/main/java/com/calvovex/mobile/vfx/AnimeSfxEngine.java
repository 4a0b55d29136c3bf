/*
 * Renders short sound effects as 16-bit little-endian mono PCM at 24000 samples per second and
 * hands the bytes to a callback supplied by the caller. trigger checks the enabled flag and, if it
 * is set, starts a new thread whose task calls back into runTrigger, which runs synthAndPlay off
 * the caller's thread. synthAndPlay picks a synth method by event. Each synth method turns a
 * duration into a sample count and passes it with a sampler object to buildPcm, which evaluates
 * the sampler once per sample index and time. The static per-effect sample functions mix random
 * noise, sine tones and exponential decays, and buildPcm clips the results to ±0.98.
 */
package com.calvovex.mobile.vfx;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;


import kotlin.jvm.internal.Intrinsics;

import kotlin.random.Random;

import kotlin.NoWhenBranchMatchedException;


import com.calvovex.mobile.ai.SfxEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

// Tiny PCM synth for arcade-style sword / energy SFX
public final class AnimeSfxEngine {
    /**
     * Receives each PCM chunk as a byte array, on the worker thread started by trigger, once per
     * chunk and in order.
     */
    private final Function1 onPcmChunk;
    /**
     * Volatile so a change made on one thread is seen by later trigger calls on other threads; a
     * sound already being synthesized is not stopped by it.
     */
    private volatile boolean enabled;
    private final int sampleRate;

    public AnimeSfxEngine(Function1 onPcmChunk) {
        this.onPcmChunk = onPcmChunk;
        this.enabled = true;
        // Fixed rate used both to size every buffer and to convert a sample index to seconds in
        // buildPcm.
        this.sampleRate = 24000;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void trigger(SfxEvent sfxEvent) {
        Intrinsics.checkNotNullParameter(sfxEvent, "event");
        if (!this.enabled) {
            return;
        }
        // Each call starts its own thread, so synthesis and every chunk callback for this event
        // run off the calling thread.
        new Thread(new SfxTriggerRunnable(sfxEvent, this, 11)).start();
    }

    private final void synthAndPlay(SfxEvent sfxEvent) {
        byte[] pcm = switch (sfxEvent) {
            case KATANA_SLASH -> this.synthKatanaSlash();
            case JUDGEMENT_CUT -> this.synthJudgementCut();
            case IAIDO_FLASH -> this.synthIaidoFlash();
            case CHIDORI_ZAP -> this.synthChidori();
            case ORB_CHARGE -> this.synthOrbHum();
            case ORB_EXPLODE -> this.synthExplosion();
            case BEAM_BLAST -> this.synthMegaBeam();
            case DOMAIN_SHATTER -> this.synthDomainShatter();
            // Every current SfxEvent has a case; the default throws only for a constant added
            // without one.
            default -> throw new NoWhenBranchMatchedException();
        };
        // Deliver the PCM data in chunks of at most 4096 bytes
        int chunkSize = 4096;
        // Example: KATANA_SLASH yields 5760 samples, or 11520 bytes, delivered as chunks of 4096,
        // 4096 and 3328 bytes; copyOfRange makes each chunk a separate array.
        for (int i = 0; i < pcm.length; i += chunkSize) {
            int end = Math.min(i + chunkSize, pcm.length);
            onPcmChunk.invoke(Arrays.copyOfRange(pcm, i, end));
        }
    }

    private final byte[] synthKatanaSlash() {
        // Sample count is duration times rate, truncated: 24000 × 0.24 gives 5760 samples.
        int n = (int)(this.sampleRate * 0.24f);
        Function2 sampler = new SfxSampler(16);
        return this.buildPcm(n, sampler);
    }

    private final byte[] synthJudgementCut() {
        int n = (int)(this.sampleRate * 0.48f);
        Function2 sampler = new SfxSampler(21);
        return this.buildPcm(n, sampler);
    }

    private final byte[] synthIaidoFlash() {
        int n = (int)(this.sampleRate * 0.35f);
        Function2 sampler = new SfxSampler(20);
        return this.buildPcm(n, sampler);
    }

    private final byte[] synthChidori() {
        int n = (int)(this.sampleRate * 0.22f);
        Function2 sampler = new SfxSampler(19);
        return this.buildPcm(n, sampler);
    }

    private final byte[] synthOrbHum() {
        int n = (int)(this.sampleRate * 0.25f);
        Function2 sampler = new SfxSampler(17);
        return this.buildPcm(n, sampler);
    }

    private final byte[] synthExplosion() {
        int n = (int)(this.sampleRate * 0.45f);
        Function2 sampler = new SfxSampler(22);
        return this.buildPcm(n, sampler);
    }

    private final byte[] synthMegaBeam() {
        int n = (int)(this.sampleRate * 0.65f);
        Function2 sampler = new SfxSampler(23);
        return this.buildPcm(n, sampler);
    }

    private final byte[] synthDomainShatter() {
        int n = (int)(this.sampleRate * 0.60f);
        Function2 sampler = new SfxSampler(18);
        return this.buildPcm(n, sampler);
    }

    private final byte[] buildPcm(int n, Function2 sampler) {
        // Two bytes per sample, low byte first.
        ByteBuffer byteBuffer = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; ++i) {
            // Time in seconds of sample i, so sampler functions see time starting at 0.
            double seconds = (double)i / this.sampleRate;
            double value = ((Number)sampler.invoke(i, seconds)).doubleValue();
            // Clip just below full scale before converting to 16-bit PCM
            if (value < -0.98) {
                value = -0.98;
            } else if (value > 0.98) {
                value = 0.98;
            }
            // The cast truncates toward zero, so 0.98 gives 32111 and -0.98 gives -32111, and
            // output never reaches the 16-bit limits.
            int sample = (int)(value * Short.MAX_VALUE);
            byteBuffer.putShort((short)sample);
        }
        // The buffer was filled completely, so its backing array is exactly n*2 bytes of PCM.
        return byteBuffer.array();
    }

    // Entry points used by the callback classes created for the thread task and the sample generators
    public static double sampleMegaBeam(int n, double d) {
        return megaBeamSample(n, d);
    }

    public static double sampleChidori(int n, double d) {
        return chidoriSample(n, d);
    }

    public static double sampleDomainShatter(int n, double d) {
        return domainShatterSample(n, d);
    }

    public static double sampleKatanaSlash(int n, double d) {
        return katanaSlashSample(n, d);
    }

    public static double sampleOrbHum(int n, double d) {
        return orbHumSample(n, d);
    }

    public static double sampleIaidoFlash(int n, double d) {
        return iaidoFlashSample(n, d);
    }

    public static double sampleExplosion(int n, double d) {
        return explosionSample(n, d);
    }

    public static double sampleJudgementCut(int n, double d) {
        return judgementCutSample(n, d);
    }

    /**
     * Lets the thread task reach the private synthAndPlay so synthesis runs on the new thread.
     */
    public static void runTrigger(SfxEvent sfxEvent, AnimeSfxEngine engine) {
        engine.synthAndPlay(sfxEvent);
    }

    /**
     * Noise is mixed with a tone whose frequency term starts at 1800 and falls by 4725 per second
     * of elapsed time.
     */
    private static final double katanaSlashSample(int n, double d) {
        double d2 = (Random.Default.nextDouble() * 2.0 - 1.0) * 0.75;
        double d3 = Math.exp(-d * 14.0);
        // A quarter-sine attack reaches full level at 1/45 s; the exp(-14t) decay in d3 then
        // shapes the rest of the slash.
        double d4 = Math.sin(Math.min(1.0, d * 45.0) * 3.141592653589793 * (double)0.5f) * d3;
        double d5 = Math.sin((1800.0 - d * 1350.0 * 3.5) * 6.283185307179586 * d);
        double d6 = (d2 * 0.65 + d5 * 0.45) * d4 * 0.85;
        return d6;
    }

    private static final double judgementCutSample(int n, double d) {
        double d2 = Random.Default.nextDouble() * 2.0 - 1.0;
        // d3 swings between 0 and 1 and gates both the high tones and the noise; d6 is a low tone
        // whose frequency term shrinks as exp(-3t).
        double d3 = Math.sin(113.09733552923255 * d) * 0.5 + 0.5;
        double d4 = Math.sin(15079.644737231007 * d) * 0.4 + Math.sin(23247.78563656447 * d) * 0.3;
        double d5 = Math.exp(-d * 3.0);
        double d6 = Math.sin(120.0 * d5 * 6.283185307179586 * d) * 0.6;
        double d7 = (d4 * d3 + d6 + d2 * 0.35 * d3) * Math.exp(-d * 4.5) * 0.8;
        return d7;
    }

    private static final double iaidoFlashSample(int n, double d) {
        double d2 = Random.Default.nextDouble() * 2.0 - 1.0;
        // Two high sines decaying as exp(-7t) sit under a noise burst that dies faster, as
        // exp(-22t).
        double d3 = (Math.sin(20106.192982974677 * d) * 0.5 + Math.sin(30473.448739820993 * d) * 0.3) * Math.exp(-d * 7.0);
        double d4 = (Math.exp(-d * 22.0) * d2 * 0.9 + d3) * 0.85;
        return d4;
    }

    private static final double chidoriSample(int n, double d) {
        // Noise is kept on only about a quarter of samples and the rest are zero, which gives
        // sparse crackle instead of a steady hiss.
        double d2 = Random.Default.nextFloat() < 0.25f ? Random.Default.nextDouble() * 2.0 - 1.0 : 0.0;
        // Frequency term wobbles between 250 and 1650 around 950.
        double d3 = 950.0 + 700.0 * Math.sin(219.9114857512855 * d);
        double d4 = (d2 * 0.7 + Math.sin(d3 * 6.283185307179586 * d) * 0.45) * Math.exp(-d * 6.0) * 0.75;
        return d4;
    }

    private static final double orbHumSample(int n, double d) {
        double d2 = Random.Default.nextDouble() * 2.0 - 1.0;
        double d3 = 1382.300767579509 * (1.0 + 0.3 * Math.sin(87.96459430051421 * d));
        // The final sin(πt/0.25) window is zero at t=0 and at 0.25 s and peaks at 0.125 s, so a
        // 0.25 s clip starts and ends silent.
        double d4 = (Math.sin(d3 * d) * 0.5 + Math.sin(2764.601535159018 * d) * 0.25 + d2 * 0.22) * Math.sin(d * 3.141592653589793 / (double)0.25f) * 0.6;
        return d4;
    }

    private static final double explosionSample(int n, double d) {
        double d2 = Random.Default.nextDouble() * 2.0 - 1.0;
        // Frequency term starts at 110 and decays as exp(-5t), giving a falling rumble under the
        // decaying noise.
        double d3 = Math.exp(-d * 5.0) * 110.0;
        double d4 = Math.sin(d3 * 6.283185307179586 * d) * 0.85;
        double d5 = Math.exp(-d * 5.5) * (d2 * 0.75 + d4) * 0.9;
        return d5;
    }

    private static final double megaBeamSample(int n, double d) {
        double d2 = Random.Default.nextDouble() * 2.0 - 1.0;
        // Frequency term oscillates between 90 and 270 around 180; the overall level decays
        // slowly, as exp(-2.2t).
        double d3 = 180.0 + 90.0 * Math.sin(150.79644737231007 * d);
        double d4 = ((d2 * 0.55 + Math.sin(d3 * 6.283185307179586 * d) * 0.65) + Math.sin(408.4070449666731 * d) * 0.55) * Math.exp(-d * 2.2) * 0.85;
        return d4;
    }

    private static final double domainShatterSample(int n, double d) {
        double d2 = Math.exp(-d * 3.8) * 140.0;
        double d3 = Math.sin(d2 * 6.283185307179586 * d) * 0.9;
        double d4 = 0.0;
        // The noisy high ring sounds only during the first 0.18 s; after that only the falling
        // tone remains.
        if (d < 0.18) {
            d4 = Math.sin(25761.059759436303 * d) * (Random.Default.nextDouble() * 2.0 - 1.0) * 0.7;
        }
        double d5 = ((Math.exp(-d * 2.5) * d3 + d4) * 0.85);
        return d5;
    }
}
