package in.qall.mobile;

/** Build-generated resource index. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0f0021;
        public static int asset_statements = 0x7f0f0022;
        public static int gcm_defaultSenderId = 0x7f0f0042;
        public static int google_api_key = 0x7f0f0043;
        public static int google_app_id = 0x7f0f0044;
        public static int google_crash_reporting_api_key = 0x7f0f0045;
        public static int google_storage_bucket = 0x7f0f0046;
        public static int project_id = 0x7f0f0049;
        public static int shortcut_settings_long = 0x7f0f004b;
        public static int shortcut_settings_short = 0x7f0f004c;
        public static int widget_description = 0x7f0f004e;
        public static int widget_label = 0x7f0f004f;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070073;
        public static int ic_launcher_monochrome = 0x7f070074;
        public static int ic_stat_qall = 0x7f070075;
        public static int ic_widget_call = 0x7f070076;
        public static int ic_widget_q = 0x7f070077;
        public static int ic_widget_refresh = 0x7f070078;
        public static int launch_background = 0x7f070079;
        public static int qall_logo = 0x7f070087;
        public static int widget_avatar0_bg = 0x7f07008b;
        public static int widget_avatar1_bg = 0x7f07008c;
        public static int widget_avatar2_bg = 0x7f07008d;
        public static int widget_avatar3_bg = 0x7f07008e;
        public static int widget_avatar4_bg = 0x7f07008f;
        public static int widget_bg = 0x7f070090;
        public static int widget_call_bg = 0x7f070091;
        public static int widget_chip_bg = 0x7f070092;
        public static int widget_hero_bg = 0x7f070093;
        public static int widget_preview_image = 0x7f070094;
        public static int widget_row_bg = 0x7f070095;
        public static int widget_trend_better_bg = 0x7f070096;
        public static int widget_trend_worse_bg = 0x7f070097;

        private drawable() {}
    }

    public static final class layout {
        public static int widget_header = 0x7f0b0038;
        public static int widget_large = 0x7f0b0039;
        public static int widget_medium = 0x7f0b003a;
        public static int widget_owed_block = 0x7f0b003b;
        public static int widget_preview = 0x7f0b003c;
        public static int widget_small = 0x7f0b003d;
        public static int widget_stats_block = 0x7f0b003e;

        private layout() {}
    }

    public static final class id {
        public static int w_body = 0x7f0800da;
        public static int w_calls = 0x7f0800db;
        public static int w_change = 0x7f0800dc;
        public static int w_header = 0x7f0800dd;
        public static int w_header_row = 0x7f0800de;
        public static int w_message = 0x7f0800df;
        public static int w_missed = 0x7f0800e0;
        public static int w_more = 0x7f0800e1;
        public static int w_on_call = 0x7f0800e2;
        public static int w_owed = 0x7f0800e3;
        public static int w_owed_block = 0x7f0800e4;
        public static int w_owed_label = 0x7f0800e5;
        public static int w_refresh = 0x7f0800e6;
        public static int w_row0 = 0x7f0800e7;
        public static int w_row0_avatar = 0x7f0800e8;
        public static int w_row0_call = 0x7f0800e9;
        public static int w_row0_name = 0x7f0800ea;
        public static int w_row0_number = 0x7f0800eb;
        public static int w_row0_tried = 0x7f0800ec;
        public static int w_row0_wait = 0x7f0800ed;
        public static int w_row1 = 0x7f0800ee;
        public static int w_row1_avatar = 0x7f0800ef;
        public static int w_row1_call = 0x7f0800f0;
        public static int w_row1_name = 0x7f0800f1;
        public static int w_row1_number = 0x7f0800f2;
        public static int w_row1_tried = 0x7f0800f3;
        public static int w_row1_wait = 0x7f0800f4;
        public static int w_row2 = 0x7f0800f5;
        public static int w_row2_avatar = 0x7f0800f6;
        public static int w_row2_call = 0x7f0800f7;
        public static int w_row2_name = 0x7f0800f8;
        public static int w_row2_number = 0x7f0800f9;
        public static int w_row2_tried = 0x7f0800fa;
        public static int w_row2_wait = 0x7f0800fb;
        public static int w_row3 = 0x7f0800fc;
        public static int w_row3_avatar = 0x7f0800fd;
        public static int w_row3_call = 0x7f0800fe;
        public static int w_row3_name = 0x7f0800ff;
        public static int w_row3_number = 0x7f080100;
        public static int w_row3_tried = 0x7f080101;
        public static int w_row3_wait = 0x7f080102;
        public static int w_row4 = 0x7f080103;
        public static int w_row4_avatar = 0x7f080104;
        public static int w_row4_call = 0x7f080105;
        public static int w_row4_name = 0x7f080106;
        public static int w_row4_number = 0x7f080107;
        public static int w_row4_tried = 0x7f080108;
        public static int w_row4_wait = 0x7f080109;
        public static int w_rows = 0x7f08010a;
        public static int w_stats_block = 0x7f08010b;
        public static int w_tried = 0x7f08010c;
        public static int w_updated = 0x7f08010d;

        private id() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f120000;
        public static int network_security_config = 0x7f120002;
        public static int qall_callbacks_widget_info = 0x7f120004;
        public static int qchat_notification_files = 0x7f120005;
        public static int shortcuts = 0x7f120006;

        private xml() {}
    }

    public static final class color {
        public static int call_ink = 0x7f05002d;
        public static int call_ink_raised = 0x7f05002e;
        public static int ic_launcher_background = 0x7f050046;
        public static int launch_background = 0x7f050047;
        public static int qall_purple = 0x7f05005f;
        public static int widget_accent = 0x7f05006e;
        public static int widget_avatar0_bg = 0x7f05006f;
        public static int widget_avatar0_fg = 0x7f050070;
        public static int widget_avatar1_bg = 0x7f050071;
        public static int widget_avatar1_fg = 0x7f050072;
        public static int widget_avatar2_bg = 0x7f050073;
        public static int widget_avatar2_fg = 0x7f050074;
        public static int widget_avatar3_bg = 0x7f050075;
        public static int widget_avatar3_fg = 0x7f050076;
        public static int widget_avatar4_bg = 0x7f050077;
        public static int widget_avatar4_fg = 0x7f050078;
        public static int widget_better = 0x7f050079;
        public static int widget_better_bg = 0x7f05007a;
        public static int widget_bg = 0x7f05007b;
        public static int widget_call = 0x7f05007c;
        public static int widget_chip = 0x7f05007d;
        public static int widget_chip_fg = 0x7f05007e;
        public static int widget_fg = 0x7f05007f;
        public static int widget_fg2 = 0x7f050080;
        public static int widget_hero_end = 0x7f050081;
        public static int widget_hero_start = 0x7f050082;
        public static int widget_live = 0x7f050083;
        public static int widget_on_hero = 0x7f050084;
        public static int widget_on_hero2 = 0x7f050085;
        public static int widget_q = 0x7f050086;
        public static int widget_row = 0x7f050087;
        public static int widget_worse = 0x7f050088;
        public static int widget_worse_bg = 0x7f050089;

        private color() {}
    }

    public static final class style {
        public static int CallTheme = 0x7f1000a2;
        public static int LaunchTheme = 0x7f1000a4;
        public static int LoginTheme = 0x7f1000a5;
        public static int NormalTheme = 0x7f1000a6;

        private style() {}
    }

    public static final class dimen {
        public static int widget_hero_radius = 0x7f06007a;
        public static int widget_inner_radius = 0x7f06007b;
        public static int widget_radius = 0x7f06007c;

        private dimen() {}
    }

}
