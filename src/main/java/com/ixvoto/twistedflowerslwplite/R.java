package com.ixvoto.twistedflowerslwplite;

public final class R {
    public static final class array {
        public static final int settings_daySelectEntries=0x7f050000;
        public static final int settings_daySelectEntryValues=0x7f050002;
        public static final int settings_effectEntries=0x7f050001;
        public static final int settings_effectEntryValues=0x7f050003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class layout {
        public static final int activity=0x7f030000;
        public static final int fullbutton=0x7f030001;
        public static final int tip=0x7f030002;
    }
    public static final class string {
        public static final int app_description=0x7f060000;
        public static final int app_name=0x7f060001;
        public static final int service_name=0x7f060013;
        public static final int settings_button_otherAppsTitle=0x7f060002;
        public static final int settings_button_rateTitle=0x7f060003;
        public static final int settings_button_supportTitle=0x7f060004;
        public static final int settings_button_unlock=0x7f060005;
        public static final int settings_button_unlockSupport=0x7f060006;
        public static final int settings_dayChangeTitle=0x7f060007;
        public static final int settings_daySelectTitle=0x7f060008;
        public static final int settings_effectSummary=0x7f060009;
        public static final int settings_effectTitle=0x7f06000a;
        public static final int settings_extraTitle=0x7f06000b;
        public static final int settings_preferencesTitle=0x7f06000c;
        public static final int settings_setupButtonSummary=0x7f06000d;
        public static final int settings_setupButtonTitle=0x7f06000e;
        public static final int settings_setup_error=0x7f06000f;
        public static final int settings_tipSummary=0x7f060010;
        public static final int settings_tipTitle=0x7f060011;
        public static final int settings_toast_unavailable=0x7f060012;
        public static final int support_email=0x7f060014;
        public static final int url_more=0x7f060015;
        public static final int url_rate=0x7f060016;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int preferencesfull=0x7f040001;
        public static final int wallpaper=0x7f040002;
    }
}
