/*
 * Robolectric tests of MainActivity start-up and of the shared enums' lookups. The first test
 * launches through TestSupport, counts the effect and theme buttons, waits for the toast shown
 * when no camera opens, then clicks the katana effect and checks the banner and the selection. The
 * second answers the activity's permission request with a denial. The third checks fallbacks and
 * wrapping in fromId, next and prev.
 */
package com.calvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import com.calvovex.shared.AnimeEffect;
import com.calvovex.shared.ElementTheme;
import com.calvovex.shared.StreamQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void grantedLaunchShowsButtonsAndSurvivesNoCamera() {
        ActivityController<MainActivity> c = TestSupport.launch();
        MainActivity a = c.get();
        ViewGroup effects = a.findViewById(AppResources.id.effectContainer);
        // Expects 11 effect buttons and 6 theme buttons.
        assertEquals(11, effects.getChildCount());
        assertEquals(6, ((ViewGroup) a.findViewById(AppResources.id.themeContainer)).getChildCount());
        // Under Robolectric there is no camera: a message, not a crash.
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        // The button's child index equals the effect's ordinal.
        effects.getChildAt(AnimeEffect.KATANA_SLASH.ordinal()).performClick();
        TextView move = a.findViewById(AppResources.id.txtActiveMove);
        // The banner begins with the effect's title from getTitleAr.
        assertTrue(move.getText().toString().startsWith(AnimeEffect.KATANA_SLASH.getTitleAr()));
        assertTrue(effects.getChildAt(AnimeEffect.KATANA_SLASH.ordinal()).isSelected());
        // Drives the activity through pause, stop and destroy so it is torn down.
        c.pause().stop().destroy();
    }

    @Test
    public void deniedPermissionSaysSo() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, given as the single result.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {-1});
        // The latest toast must contain the expected text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("رفض"));
    }

    @Test
    public void enumsFallBackAndWrap() {
        assertSame(AnimeEffect.AUTO_GESTURE, AnimeEffect.Companion.fromId("nope"));
        assertSame(AnimeEffect.CHIDORI, AnimeEffect.Companion.fromId("chidori"));
        // next wraps from the last effect, MANGA_MODE, to the first, AUTO_GESTURE; prev wraps back
        // the other way.
        assertSame(AnimeEffect.AUTO_GESTURE, AnimeEffect.Companion.next(AnimeEffect.MANGA_MODE));
        assertSame(AnimeEffect.MANGA_MODE, AnimeEffect.Companion.prev(AnimeEffect.AUTO_GESTURE));
        assertSame(AnimeEffect.JUDGEMENT_CUT, AnimeEffect.Companion.prev(AnimeEffect.IAIDO_FLASH));
        assertSame(ElementTheme.FIRE, ElementTheme.Companion.fromId(""));
        assertSame(ElementTheme.FIRE, ElementTheme.Companion.next(ElementTheme.CRIMSON));
        assertSame(ElementTheme.GOLD, ElementTheme.Companion.fromId("gold"));
        // An unknown quality id falls back to SMOOTH_720P60.
        assertSame(StreamQuality.SMOOTH_720P60, StreamQuality.Companion.fromId("4k"));
        assertSame(StreamQuality.BALANCED_720P30, StreamQuality.Companion.fromId("720p30"));
    }
}
