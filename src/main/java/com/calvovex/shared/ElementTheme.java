/*
 * Lists the colour themes, each pairing an id and a display title with two three-component colour
 * arrays. A companion resolves saved ids and advances to the following theme with wraparound. Both
 * companion methods read the static entries list, whose order matches the ordinals.
 */
package com.calvovex.shared;

import kotlin.jvm.internal.Intrinsics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ElementTheme {
    FIRE("fire", "\u0646\u0627\u0631 \ud83d\udd25", new float[]{1.0f, 0.34f, 0.08f}, new float[]{1.0f, 0.85f, 0.25f}),
    WATER("water", "\u0645\u0627\u0621 \ud83d\udca7", new float[]{0.05f, 0.62f, 1.0f}, new float[]{0.55f, 0.96f, 1.0f}),
    THUNDER("thunder", "\u0628\u0631\u0642 \u26a1", new float[]{0.25f, 0.82f, 1.0f}, new float[]{1.0f, 0.96f, 0.45f}),
    SHADOW("shadow", "\u0638\u0644 \ud83d\udfe3", new float[]{0.68f, 0.14f, 1.0f}, new float[]{1.0f, 0.24f, 0.68f}),
    GOLD("gold", "\u0630\u0647\u0628\u064a \u2728", new float[]{1.0f, 0.78f, 0.08f}, new float[]{1.0f, 0.98f, 0.72f}),
    CRIMSON("crimson", "\u062f\u0645\u0648\u064a \ud83d\udd34", new float[]{0.95f, 0.06f, 0.18f}, new float[]{1.0f, 0.55f, 0.25f});

    /**
     * Declaration order fixes the cycle that next follows.
     */
    private static final EnumEntries<ElementTheme> entries = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion();
    private final String id;
    private final String titleAr;
    /**
     * Three components per theme, all between 0 and 1 in the constants declared here. The getter
     * returns this same array on every call rather than a copy.
     */
    private final float[] primaryRgb;
    private final float[] secondaryRgb;

    ElementTheme(String id, String titleAr, float[] primaryRgb, float[] secondaryRgb) {
        this.id = id;
        this.titleAr = titleAr;
        this.primaryRgb = primaryRgb;
        this.secondaryRgb = secondaryRgb;
    }

    public static EnumEntries<ElementTheme> getEntries() {
        return entries;
    }

    public final String getId() {
        return this.id;
    }

    public final float[] getPrimaryRgb() {
        return this.primaryRgb;
    }

    public final float[] getSecondaryRgb() {
        return this.secondaryRgb;
    }

    public final String getTitleAr() {
        return this.titleAr;
    }

    public static final class Companion {
        private Companion() {
        }

        // Looks a theme up by its id, falling back to FIRE when none matches.
        public final ElementTheme fromId(String id) {
            Intrinsics.checkNotNullParameter(id, "id");
            for (ElementTheme elementTheme : ElementTheme.getEntries()) {
                if (elementTheme.getId().equals(id)) {
                    return elementTheme;
                }
            }
            // Unknown, empty or differently cased ids resolve to FIRE, the first constant.
            return ElementTheme.FIRE;
        }

        public final ElementTheme next(ElementTheme current) {
            Intrinsics.checkNotNullParameter(current, "current");
            EnumEntries<ElementTheme> entries = ElementTheme.getEntries();
            // With 6 themes, CRIMSON at ordinal 5 wraps to 6 % 6 = 0, which is FIRE. This
            // companion offers no backward step, unlike the one in AnimeEffect.
            return entries.get((current.ordinal() + 1) % entries.size());
        }
    }
}
