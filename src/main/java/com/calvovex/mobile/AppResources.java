/*
 * Holds integer identifiers for Android resources. They are grouped into one nested class per
 * resource type: drawables, view ids, a layout, a launcher mipmap, a theme style and an XML file.
 * Other code reads them as, for example, AppResources.id.previewSurface. Nothing here computes or
 * checks them, and none of the holder classes can be instantiated.
 */
package com.calvovex.mobile;

/**
 * Only the nested holders carry data, and the private constructor keeps the outer class from being
 * created.
 */
public final class AppResources {
    private AppResources() {}

    public static final class drawable {
        private drawable() {}

        /**
         * These fields are static but not final, so any code can reassign them at run time and
         * later readers see the new value.
         */
        public static int ic_launcher_bg = 2131165328;
        public static int ic_launcher_fg = 2131165329;
        public static int panel_bg = 2131165411;
    }

    public static final class id {
        private id() {}

        public static int batteryDimOverlay = 2131230803;
        public static int btnAutoDiscover = 2131230809;
        public static int btnBatteryDim = 2131230810;
        public static int btnBurst = 2131230811;
        public static int btnCheckUpdate = 2131230812;
        public static int btnConnectCode = 2131230813;
        public static int btnConnectPanel = 2131230814;
        public static int btnMirror = 2131230815;
        public static int btnQuality = 2131230816;
        public static int btnRecord = 2131230817;
        public static int btnScanQr = 2131230818;
        public static int btnSound = 2131230819;
        public static int btnSwitchCam = 2131230820;
        public static int connectCard = 2131230841;
        public static int edtPinOrIp = 2131230884;
        public static int effectContainer = 2131230885;
        public static int previewSurface = 2131231055;
        public static int themeContainer = 2131231154;
        public static int txtActiveMove = 2131231174;
        public static int txtConnStatus = 2131231175;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class style {
        private style() {}

        public static int Theme_CalvoVexMobile = 2131755559;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;
    }
}
