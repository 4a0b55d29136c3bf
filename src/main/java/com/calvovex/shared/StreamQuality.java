/*
 * Enumerates the streaming presets, each bundling an id, a display label, frame width and height,
 * frame rate and bitrate. A companion lookup maps a stored id to its preset. It falls back to the
 * first preset, so an unrecognised saved value still yields a complete set of values.
 */
package com.calvovex.shared;

import kotlin.jvm.internal.Intrinsics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Ids carry the height and frame rate; for example, "1080p30" is 1920x1080 at 30. Order is not by
 * resolution, so index position carries no quality ranking.
 */
public enum StreamQuality {
    SMOOTH_720P60("720p60", "\u0633\u0644\u0627\u0633\u0629 \u0641\u0627\u0626\u0642\u0629 720p \u00b7 60fps", 1280, 720, 60, 6000000),
    CRISP_1080P30("1080p30", "\u062f\u0642\u0629 \u0639\u0627\u0644\u064a\u0629 1080p \u00b7 30fps", 1920, 1080, 30, 8000000),
    BALANCED_720P30("720p30", "\u0645\u062a\u0648\u0627\u0632\u0646 720p \u00b7 30fps", 1280, 720, 30, 4000000);

    private static final EnumEntries<StreamQuality> entries = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion();
    private final String id;
    private final String label;
    private final int width;
    private final int height;
    private final int fps;
    /**
     * Stored as the int given to the constructor, such as 6000000 for the 60 fps 720p preset; this
     * class does no unit conversion.
     */
    private final int bitrate;

    StreamQuality(String id, String label, int width, int height, int fps, int bitrate) {
        this.id = id;
        this.label = label;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
    }

    public static EnumEntries<StreamQuality> getEntries() {
        return entries;
    }

    public final int getBitrate() {
        return this.bitrate;
    }

    public final int getFps() {
        return this.fps;
    }

    public final int getHeight() {
        return this.height;
    }

    public final String getId() {
        return this.id;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getWidth() {
        return this.width;
    }

    public static final class Companion {
        private Companion() {
        }

        // Looks a quality up by its id, falling back to SMOOTH_720P60 when none matches.
        public final StreamQuality fromId(String id) {
            // A null id throws here, and the scan that follows compares case-sensitively.
            Intrinsics.checkNotNullParameter(id, "id");
            for (StreamQuality streamQuality : StreamQuality.getEntries()) {
                if (streamQuality.getId().equals(id)) {
                    return streamQuality;
                }
            }
            return StreamQuality.SMOOTH_720P60;
        }
    }
}
