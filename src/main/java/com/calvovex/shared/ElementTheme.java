package com.calvovex.shared;

import B1.d_2;
import B1.e_2;

import java.util.Iterator;

import p1.a_2;

import q1.c_2;

import u1.b_2;

/**
 * Colour themes, each with an id, a title and two RGB triples. Every declared component lies
 * between 0 and 1. Declaration order is the cycle next walks.
 */
public enum ElementTheme {
    FIRE("fire", "\u0646\u0627\u0631 \ud83d\udd25", new float[]{1.0f, 0.34f, 0.08f}, new float[]{1.0f, 0.85f, 0.25f}),
    WATER("water", "\u0645\u0627\u0621 \ud83d\udca7", new float[]{0.05f, 0.62f, 1.0f}, new float[]{0.55f, 0.96f, 1.0f}),
    THUNDER("thunder", "\u0628\u0631\u0642 \u26a1", new float[]{0.25f, 0.82f, 1.0f}, new float[]{1.0f, 0.96f, 0.45f}),
    SHADOW("shadow", "\u0638\u0644 \ud83d\udfe3", new float[]{0.68f, 0.14f, 1.0f}, new float[]{1.0f, 0.24f, 0.68f}),
    GOLD("gold", "\u0630\u0647\u0628\u064a \u2728", new float[]{1.0f, 0.78f, 0.08f}, new float[]{1.0f, 0.98f, 0.72f}),
    CRIMSON("crimson", "\u062f\u0645\u0648\u064a \ud83d\udd34", new float[]{0.95f, 0.06f, 0.18f}, new float[]{1.0f, 0.55f, 0.25f});

    private static final u1.a_2 $ENTRIES = a_2.i(values());
    public static final Companion Companion = new Companion(null);
    private final String id;
    private final String titleAr;
    private final float[] primaryRgb;
    private final float[] secondaryRgb;

    ElementTheme(String id, String titleAr, float[] primaryRgb, float[] secondaryRgb) {
        this.id = id;
        this.titleAr = titleAr;
        this.primaryRgb = primaryRgb;
        this.secondaryRgb = secondaryRgb;
    }

    public static u1.a_2 getEntries() {
        return $ENTRIES;
    }

    public final String getId() {
        return this.id;
    }

    /**
     * These getters return the array held by the constant itself, and every caller shares it.
     * Writing into it changes the theme everywhere.
     */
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

        public Companion(d_2 marker) {
            this();
        }

        // Looks a theme up by its id, falling back to FIRE when none matches.
        public final ElementTheme fromId(String id) {
            e_2.e(id, "id");
            Object obj = null;
            Iterator it = ElementTheme.getEntries().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Object next = it.next();
                ElementTheme elementTheme = (ElementTheme) next;
                if (e_2.a(elementTheme.getId(), id)) {
                    obj = next;
                    break;
                }
            }
            ElementTheme elementTheme2 = (ElementTheme) obj;
            // Unknown ids fall back to FIRE, and the constant is named here, so reordering does
            // not change the fallback.
            return elementTheme2 == null ? ElementTheme.FIRE : elementTheme2;
        }

        public final ElementTheme next(ElementTheme current) {
            e_2.e(current, "current");
            u1.a_2 entries = ElementTheme.getEntries();
            // Wraps past the last theme. With a divisor of 6, CRIMSON at ordinal 5 gives (5 + 1) %
            // 6 = 0, which is FIRE.
            return (ElementTheme) ((b_2) entries).get((current.ordinal() + 1) % ((c_2) ElementTheme.getEntries()).a());
        }
    }
}
