/*
 * Adapts one object to five callback interfaces, and each entry point passes its arguments to a
 * static MainActivity method together with the stored activity. The activity-result,
 * image-analysis, two-argument and three-argument entry points each have exactly one target and
 * ignore the selector. Only the one-argument invoke branches on the selector. Arguments arrive as
 * Object and are cast directly to the expected types, so passing the wrong type raises a
 * ClassCastException.
 */
package com.calvovex.mobile;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import android.graphics.SurfaceTexture;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

public final class MainActivityCallback implements Function1, Function3, ImageAnalysis.Analyzer, androidx.activity.result.ActivityResultCallback, Function2 {
    public final int selector;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object value) {
        MainActivity.onCameraPermissionResult(this.activity, (Boolean) value);
    }

    @Override
    public final void analyze(ImageProxy image) {
        MainActivity.onAnalysisImage(this.activity, image);
    }

    @Override
    public final Object invoke(Object value1, Object value2, Object value3) {
        // Unboxing throws a NullPointerException if either dimension is null.
        int width = ((Integer) value1).intValue();
        int height = ((Integer) value2).intValue();
        byte[] spsPps = (byte[]) value3;
        return MainActivity.sendVideoConfig(this.activity, width, height, spsPps);
    }

    @Override
    public final Object invoke(Object value1, Object value2) {
        return MainActivity.sendTvCommand(this.activity, (String) value1, (String) value2);
    }

    @Override
    public final Object invoke(Object value) {
        // Selectors 0, 3, 6 and 7 pick their own handlers. Every other value, including numbers
        // with no case, sends the argument to sendAudioPcm as a byte array.
        switch (this.selector) {
            case 0:
                return MainActivity.onSurfaceTextureReady(this.activity, (SurfaceTexture) value);
            case 3:
                return MainActivity.showCameraLabel(this.activity, (String) value);
            case 6:
                return MainActivity.onConnectedEvent(this.activity, (String) value);
            case 7:
                return MainActivity.onDisconnectedEvent(this.activity, (String) value);
            default:
                return MainActivity.sendAudioPcm(this.activity, (byte[]) value);
        }
    }
}
