/*
 * Lists the eight sound effects the synth engine can render; getEntries returns a Kotlin
 * EnumEntries list built once from values() and cached in a static field.
 */
package com.calvovex.mobile.ai;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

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

    private static final EnumEntries<SfxEvent> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<SfxEvent> getEntries() {
        return entries;
    }
}
