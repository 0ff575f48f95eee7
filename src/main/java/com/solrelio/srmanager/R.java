package com.solrelio.srmanager;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=2131623941;
        public static final int AppTheme=2131623942;
    }
    public static final class string {
        public static final int app_name=2131558459;
    }
    public static final class raw {
        public static final int hbg_en_us_sfs_autorization_pruned_search_am=2131492894;
        public static final int hbg_en_us_sfs_delivery04_pruned_search_9=2131492895;
        public static final int lts_en_us_9_5_2b=2131492900;
        public static final int nn_en_us_mfcc_16k_15_250_v5_1_1=2131492902;
    }
    public static final class drawable {
        public static final int ic_launcher=2131165326;
    }
}
