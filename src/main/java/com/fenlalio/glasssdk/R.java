package com.fenlalio.glasssdk;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 2131886110;
    }

    public static final class color {
        private color() {}

        public static final int colorAccent = 2131099706;
        public static final int colorPrimary = 2131099707;
        public static final int colorPrimaryDark = 2131099708;
    }
}
