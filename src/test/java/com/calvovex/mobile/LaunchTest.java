package com.calvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.TextView;


import com.calvovex.shared.AnimeEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void grantedLaunchShowsButtonsAndSurvivesNoCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        for (int i = 0; i < 20; i++) ShadowLooper.idleMainLooper();
        assertEquals(11, ((ViewGroup) a.findViewById(AppResources.id.effectContainer)).getChildCount());
        assertEquals(6, ((ViewGroup) a.findViewById(AppResources.id.themeContainer)).getChildCount());
        ((ViewGroup) a.findViewById(AppResources.id.effectContainer)).getChildAt(1).performClick();
        TextView move = a.findViewById(AppResources.id.txtActiveMove);
        assertTrue(move.getText().toString().startsWith(AnimeEffect.KATANA_SLASH.getTitleAr()));
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            try { Thread.sleep(100); } catch (InterruptedException e) { }
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(ShadowToast.getTextOfLatestToast());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }
}
