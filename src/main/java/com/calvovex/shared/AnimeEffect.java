/*
 * Defines the selectable effects, each holding an id plus three display strings, and a companion
 * that maps stored ids back to constants and steps through them in a ring. The static entries list
 * is built once from values(), and every companion method reads it, so a constant's ordinal is
 * also its index there. fromId turns a saved id into a constant. next and prev move a current
 * selection forward or back by one, wrapping at both ends.
 */
package com.calvovex.shared;

import kotlin.jvm.internal.Intrinsics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Constant order matters: next and prev walk it. AUTO_GESTURE at ordinal 0 is both the fromId
 * fallback and what next yields after MANGA_MODE.
 */
public enum AnimeEffect {
    /**
     * Arguments go to id, titleAr, titleEn and gestureHintAr in that order. Ids are short
     * lowercase keys that need not match the constant name; for example, KAMEHAMEHA uses "beam",
     * so valueOf cannot stand in for fromId.
     */
    AUTO_GESTURE("auto", "\u062a\u0644\u0642\u0627\u0626\u064a \u0630\u0643\u064a", "Auto AI",
            "\u0643\u0644 \u062d\u0631\u0643\u0627\u062a \u0627\u0644\u0623\u0646\u0645\u064a \u062a\u0639\u0645\u0644 \u062a\u0644\u0642\u0627\u0626\u064a\u0627\u064b \u062d\u0633\u0628 \u062d\u0631\u0643\u0629 \u064a\u062f\u0643"),
    KATANA_SLASH("katana", "\u0633\u064a\u0641 \u0627\u0644\u0637\u0627\u0642\u0629", "Energy Katana",
            "\u0627\u0642\u0628\u0636 \u064a\u062f\u0643 \u0644\u0627\u0633\u062a\u062f\u0639\u0627\u0621 \u0627\u0644\u0633\u064a\u0641 \u0648\u0644\u0648\u0651\u062d \u0628\u0647\u0627 \u0644\u0644\u0642\u0637\u0639 \u0627\u0644\u0646\u0627\u0631\u064a/\u0627\u0644\u0645\u0627\u0626\u064a/\u0627\u0644\u0643\u0647\u0631\u0628\u0627\u0626\u064a"),
    JUDGEMENT_CUT("judgement", "\u0627\u0644\u0642\u0637\u0639 \u0627\u0644\u0645\u062a\u0639\u062f\u062f",
            "Judgement Cut",
            "\u0644\u0648\u0651\u062d \u0628\u0633\u0631\u0639\u0629 \u062b\u0645 \u0623\u063a\u0644\u0642 \u0642\u0628\u0636\u062a\u0643 \u0644\u062a\u0641\u062c\u064a\u0631 \u0639\u0634\u0631\u0627\u062a \u0627\u0644\u0642\u0637\u0648\u0639 \u0639\u0628\u0631 \u0627\u0644\u0634\u0627\u0634\u0629"),
    IAIDO_FLASH("iaido", "\u0633\u062d\u0628\u0629 \u0627\u0644\u0633\u064a\u0641", "Iaido Flash",
            "\u0627\u0633\u062d\u0628 \u064a\u062f\u0643 \u0628\u0633\u0631\u0639\u0629 \u0645\u0646 \u0627\u0644\u062c\u0627\u0646\u0628 \u0644\u0644\u0623\u0645\u0627\u0645 \u0644\u0648\u0645\u064a\u0636 \u0642\u0627\u0637\u0639 \u0639\u0645\u0644\u0627\u0642"),
    FINGER_TRAIL("finger", "\u0623\u062b\u0631 \u0627\u0644\u0625\u0635\u0628\u0639", "Finger Trail",
            "\u0627\u0631\u0641\u0639 \u0627\u0644\u0633\u0628\u0627\u0628\u0629 \u0648\u0627\u0631\u0633\u0645 \u062e\u0637\u0648\u0637 \u0646\u0627\u0631 \u0648\u0628\u0631\u0642 \u062d\u064a\u0629 \u0641\u064a \u0627\u0644\u0647\u0648\u0627\u0621"),
    ENERGY_ORB("orb", "\u0643\u0631\u0629 \u0627\u0644\u0637\u0627\u0642\u0629", "Rasengan Orb",
            "\u0627\u0641\u062a\u062d \u0631\u0627\u062d\u0629 \u064a\u062f\u0643 \u0644\u0634\u062d\u0646 \u0643\u0631\u0629 \u0627\u0644\u0637\u0627\u0642\u0629\u060c \u0648\u0627\u062f\u0641\u0639\u0647\u0627 \u0644\u0644\u0623\u0645\u0627\u0645 \u0644\u0644\u0631\u0645\u064a \u0648\u0627\u0644\u0627\u0646\u0641\u062c\u0627\u0631"),
    CHIDORI("chidori", "\u0627\u0644\u0628\u0631\u0642 \u0627\u0644\u062d\u064a", "Chidori Claw",
            "\u0627\u0641\u0631\u062f \u0623\u0635\u0627\u0628\u0639\u0643 \u0643\u0645\u062e\u0644\u0628 \u0644\u0625\u0637\u0644\u0627\u0642 \u0635\u0648\u0627\u0639\u0642 \u0628\u0631\u0642 \u062d\u064a\u0629 \u0628\u064a\u0646 \u0623\u0635\u0627\u0628\u0639\u0643"),
    KAMEHAMEHA("beam", "\u0634\u0639\u0627\u0639 \u0627\u0644\u0637\u0627\u0642\u0629", "Mega Beam",
            "\u0642\u0631\u0651\u0628 \u064a\u062f\u064a\u0643 \u0645\u0639\u0627\u064b \u0644\u0644\u0634\u062d\u0646 \u062b\u0645 \u0627\u062f\u0641\u0639\u0647\u0645\u0627 \u0644\u0644\u0623\u0645\u0627\u0645 \u0644\u0625\u0637\u0644\u0627\u0642 \u0627\u0644\u0634\u0639\u0627\u0639 \u0627\u0644\u0639\u0645\u0644\u0627\u0642"),
    POWER_AURA("aura", "\u0647\u0627\u0644\u0629 \u0627\u0644\u0642\u0648\u0629", "Super Aura",
            "\u0647\u0627\u0644\u0629 \u0623\u0646\u0645\u064a \u0645\u0634\u062a\u0639\u0644\u0629 \u062e\u0644\u0641 \u062c\u0633\u0645\u0643 \u0628\u0627\u0644\u0643\u0627\u0645\u0644 \u0645\u0639 \u062c\u0632\u064a\u0626\u0627\u062a \u0645\u062a\u0637\u0627\u064a\u0631\u0629"),
    DOMAIN_EXPANSION("domain", "\u062a\u0648\u0633\u064a\u0639 \u0627\u0644\u0645\u062c\u0627\u0644",
            "Domain Expansion",
            "\u0642\u0627\u0637\u0639 \u0627\u0644\u0633\u0628\u0627\u0628\u0629 \u0648\u0627\u0644\u0648\u0633\u0637\u0649 \u0644\u062a\u062d\u0648\u064a\u0644 \u063a\u0631\u0641\u062a\u0643 \u0644\u0639\u0627\u0644\u0645 \u0623\u0646\u0645\u064a \u0641\u0636\u0627\u0626\u064a/\u0646\u0627\u0631\u064a"),
    MANGA_MODE("manga", "\u0648\u0636\u0639 \u0627\u0644\u0645\u0627\u0646\u062c\u0627", "Manga Style",
            "\u0641\u0644\u062a\u0631 \u0631\u0633\u0645 \u0623\u0646\u0645\u064a + \u062e\u0637\u0648\u0637 \u0633\u0631\u0639\u0629 \u062f\u064a\u0646\u0627\u0645\u064a\u0643\u064a\u0629 + \u0639\u064a\u0648\u0646 \u0645\u062a\u0648\u0647\u062c\u0629");

    /**
     * Built from values() in declaration order, so entries.get(e.ordinal()) is e itself; the
     * companion's index arithmetic depends on that.
     */
    private static final EnumEntries<AnimeEffect> entries = EnumEntriesKt.enumEntries(values());
    /**
     * The only Companion instance, since its constructor is private; callers reach the lookup and
     * cycling helpers through it.
     */
    public static final Companion Companion = new Companion();
    /**
     * Key matched by fromId with case-sensitive equals. Keep ids unique, because the scan returns
     * the first match and a later duplicate would never be found.
     */
    private final String id;
    private final String titleAr;
    private final String titleEn;
    private final String gestureHintAr;

    AnimeEffect(String id, String titleAr, String titleEn, String gestureHintAr) {
        this.id = id;
        this.titleAr = titleAr;
        this.titleEn = titleEn;
        this.gestureHintAr = gestureHintAr;
    }

    public static EnumEntries<AnimeEffect> getEntries() {
        return entries;
    }

    public final String getGestureHintAr() {
        return this.gestureHintAr;
    }

    public final String getId() {
        return this.id;
    }

    public final String getTitleAr() {
        return this.titleAr;
    }

    public final String getTitleEn() {
        return this.titleEn;
    }

    public static final class Companion {
        private Companion() {
        }

        // Looks an effect up by its id, falling back to AUTO_GESTURE when none matches.
        public final AnimeEffect fromId(String id) {
            // A null id is rejected here with an exception instead of being treated as an unknown
            // id.
            Intrinsics.checkNotNullParameter(id, "id");
            // Linear scan over all 11 constants; an unknown or empty id, or one differing only in
            // case, falls through to the default.
            for (AnimeEffect animeEffect : AnimeEffect.getEntries()) {
                if (animeEffect.getId().equals(id)) {
                    return animeEffect;
                }
            }
            return AnimeEffect.AUTO_GESTURE;
        }

        public final AnimeEffect next(AnimeEffect current) {
            Intrinsics.checkNotNullParameter(current, "current");
            EnumEntries<AnimeEffect> entries = AnimeEffect.getEntries();
            // Adds one and wraps with the remainder: with 11 entries, MANGA_MODE at ordinal 10
            // gives 11 % 11 = 0, which is AUTO_GESTURE.
            return entries.get((current.ordinal() + 1) % entries.size());
        }

        public final AnimeEffect prev(AnimeEffect current) {
            Intrinsics.checkNotNullParameter(current, "current");
            EnumEntries<AnimeEffect> entries = AnimeEffect.getEntries();
            // Adding size before the remainder keeps the operand non-negative, since Java's %
            // keeps the sign of the left side. For AUTO_GESTURE, (0 - 1 + 11) % 11 = 10, which is
            // MANGA_MODE, whereas -1 % 11 would be -1 and get would throw.
            return entries.get(((current.ordinal() - 1) + entries.size()) % entries.size());
        }
    }
}
