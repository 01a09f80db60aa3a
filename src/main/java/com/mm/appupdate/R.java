package com.mm.appupdate;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn=0x7f020000;
        public static final int btn_pressed=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int progressbar=0x7f020003;
        public static final int progressbar_bg=0x7f020004;
        public static final int progressbar_finish_bg=0x7f020005;
        public static final int rounded_corner_pop=0x7f020006;
        public static final int separator_bar=0x7f020007;
        public static final int update_btn_selector=0x7f020008;
    }
    public static final class id {
        public static final int myphone=0x7f06000b;
        public static final int separator=0x7f060002;
        public static final int update=0x7f06000c;
        public static final int update_alert_icon=0x7f060005;
        public static final int update_alert_title=0x7f060006;
        public static final int update_desc=0x7f060007;
        public static final int update_download_icon=0x7f060000;
        public static final int update_download_progress=0x7f060003;
        public static final int update_download_progress_bar=0x7f060004;
        public static final int update_download_title=0x7f060001;
        public static final int update_later=0x7f06000a;
        public static final int update_now=0x7f060009;
        public static final int update_popup_later=0x7f060008;
    }
    public static final class layout {
        public static final int download=0x7f030000;
        public static final int download_alert=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f04000e;
        public static final int application_name=0x7f040010;
        public static final int application_version=0x7f04000f;
        public static final int config_mas_server=0x7f040000;
        public static final int config_store_server=0x7f040001;
        public static final int config_wallpaper_server=0x7f040002;
        public static final int sharedUserId=0x7f040011;
        public static final int update=0x7f040003;
        public static final int update_channel=0x7f04000c;
        public static final int update_download_failed=0x7f04000b;
        public static final int update_download_progress=0x7f040009;
        public static final int update_download_title=0x7f040007;
        public static final int update_downloading=0x7f04000a;
        public static final int update_later=0x7f040006;
        public static final int update_no_new_version=0x7f040008;
        public static final int update_now=0x7f040005;
        public static final int update_popup_later=0x7f04000d;
        public static final int update_title=0x7f040004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
