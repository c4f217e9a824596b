package com.cyvevo.mytivimate;

/**
 * Resource references.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 0x7f050001;
        public static int app_banner = 0x7f050000;
        public static int gf75_logo = 0x7f050053;
    }

    public static final class raw {
        private raw() {}

        public static int espn_college_nov_10_12_2026 = 0x7f0c0000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0e0000;
    }
}
