package com.calvovex.mobile.ai;

import p1.a_2;

// Sound effects that AnimeSfxEngine can synthesize
public enum SfxEvent {
    KATANA_SLASH,
    JUDGEMENT_CUT,
    IAIDO_FLASH,
    CHIDORI_ZAP,
    ORB_CHARGE,
    ORB_EXPLODE,
    BEAM_BLAST,
    DOMAIN_SHATTER;

    /**
     * Each constant needs a case in AnimeSfxEngine.synthAndPlay, or triggering it throws.
     */
    private static final u1.a_2 entries = a_2.i(values());

    public static u1.a_2 getEntries() {
        return entries;
    }
}
