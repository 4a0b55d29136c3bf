/*
 * Binds a click to a theme or an effect choice. For selector 0 the stored enum value is cast to
 * ElementTheme, and for any other selector to AnimeEffect. The value is then passed to
 * MainActivity together with the clicked view.
 */
package com.calvovex.mobile;

import android.view.View;

import com.calvovex.shared.AnimeEffect;
import com.calvovex.shared.ElementTheme;

public final class ThemeClickListener implements View.OnClickListener {
    public final int selector;
    public final MainActivity activity;
    public final Enum value;

    public ThemeClickListener(MainActivity activity, Enum value, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                MainActivity.onThemeButtonClick(this.activity, (ElementTheme) this.value, view);
                return;
            default:
                MainActivity.onEffectButtonClick(this.activity, (AnimeEffect) this.value, view);
        }
    }
}
