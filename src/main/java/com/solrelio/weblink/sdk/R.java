package com.solrelio.weblink.sdk;

public final class R {
    public static final class anim {
        public static final int none = 0x7f01000c;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f07008e;
        public static final int icon_connected = 0x7f070093;
        public static final int icon_disconnected = 0x7f070097;
        public static final int lockscreen_background = 0x7f0700b8;
        public static final int logo = 0x7f0700b9;
        public static final int powered_by_weblink_logo = 0x7f0700cf;
        public static final int weblink_logo = 0x7f0700f8;
    }
    public static final class id {
        public static final int divider = 0x7f080088;
        public static final int ffwd = 0x7f080093;
        public static final int ivAppBrand = 0x7f0800a6;
        public static final int ivBackground = 0x7f0800a7;
        public static final int ivConnectionStatus = 0x7f0800a8;
        public static final int ivWebLinkBrand = 0x7f0800a9;
        public static final int mediacontroller_progress = 0x7f0800b8;
        public static final int next = 0x7f0800c1;
        public static final int pause = 0x7f0800c9;
        public static final int prev = 0x7f0800cf;
        public static final int rew = 0x7f0800d6;
        public static final int time = 0x7f080106;
        public static final int time_current = 0x7f080107;
        public static final int tvConnectionStatus = 0x7f080116;
    }
    public static final class layout {
        public static final int offscreen_lockscreen = 0x7f0a0050;
        public static final int video_controller = 0x7f0a005f;
    }
    public static final class raw {
        public static final int hbg_en_us_sfs_autorization_pruned_search_am = 0x7f0c001e;
        public static final int hbg_en_us_sfs_delivery04_pruned_search_9 = 0x7f0c001f;
        public static final int lts_en_us_9_5_2b = 0x7f0c0024;
        public static final int nn_en_us_mfcc_16k_15_250_v5_1_1 = 0x7f0c0026;
        public static final int promiscuous = 0x7f0c002c;
        public static final int vehicle_info = 0x7f0c002f;
        public static final int weblink_inject_notifications = 0x7f0c0033;
        public static final int weblink_inject_speechrecognition = 0x7f0c0034;
        public static final int weblink_keyboard_inject = 0x7f0c0035;
    }
    public static final class string {
        public static final int app_name = 0x7f0d003b;
        public static final int connected = 0x7f0d005d;
        public static final int disconnected = 0x7f0d006e;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0e0005;
        public static final int AppTheme = 0x7f0e0006;
        public static final int LockScreenDialog = 0x7f0e00a6;
        public static final int LockScreenDialogAnimation = 0x7f0e00a7;
    }
}
