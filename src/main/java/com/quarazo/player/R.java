package com.quarazo.player;

public final class R {
    private R() {}

    public static final class color {
        public static int error_container = 2131099739;
        public static int ic_launcher_background = 2131099751;
        public static int icon_container = 2131099752;
        public static int idle_background = 2131099753;
        public static int idle_message = 2131099754;
        public static int idle_muted = 2131099755;
        public static int on_primary_container = 2131100413;
        public static int primary_fixed = 2131100416;
        public static int primary_fixed_dim = 2131100417;
        public static int secondary_fixed_dim = 2131100426;
        public static int signage_error = 2131100431;
        public static int surface_panel = 2131100432;
        public static int surface_panel_stroke = 2131100433;
        public static int tertiary_fixed_dim = 2131100440;

        private color() {}
    }

    public static final class drawable {
        public static int bg_error_circle = 2131230845;
        public static int bg_icon_circle = 2131230846;
        public static int bg_live_dot = 2131230847;
        public static int bg_panel = 2131230848;
        public static int bg_status_pill = 2131230849;
        public static int bg_step_badge = 2131230850;
        public static int ic_brand_mark = 2131230946;
        public static int ic_error = 2131230955;
        public static int ic_launcher_foreground = 2131230957;
        public static int ic_monitor = 2131230961;
        public static int ic_wifi_off = 2131230967;
        public static int ic_wrench = 2131230968;
        public static int tv_banner = 2131231045;

        private drawable() {}
    }

    public static final class id {
        public static int error_device = 2131361951;
        public static int error_ip = 2131361952;
        public static int error_time = 2131361953;
        public static int error_view = 2131361954;
        public static int idle_live_dot = 2131362043;
        public static int idle_screen_id = 2131362044;
        public static int idle_view = 2131362045;
        public static int image_view = 2131362050;
        public static int no_internet_screen_id = 2131362140;
        public static int no_internet_view = 2131362141;
        public static int pairing_code = 2131362167;
        public static int pairing_code_card = 2131362168;
        public static int pairing_error = 2131362169;
        public static int pairing_error_reason = 2131362170;
        public static int pairing_error_url = 2131362171;
        public static int pairing_instructions = 2131362172;
        public static int pairing_progress = 2131362173;
        public static int pairing_view = 2131362174;
        public static int playback_view = 2131362186;
        public static int video_view = 2131362318;
        public static int web_view = 2131362326;
        public static int zone_container = 2131362333;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int view_error = 2131558527;
        public static int view_offline = 2131558528;
        public static int view_offline_hero = 2131558529;
        public static int view_offline_steps = 2131558530;
        public static int view_pairing = 2131558531;
        public static int view_ready = 2131558532;
        public static int view_zone = 2131558533;
        public static int view_zone_unavailable = 2131558534;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int device_label = 2131820591;
        public static int error_message = 2131820594;
        public static int error_status = 2131820595;
        public static int error_title = 2131820596;
        public static int idle_app_name = 2131820654;
        public static int idle_message = 2131820655;
        public static int idle_status = 2131820656;
        public static int idle_title = 2131820657;
        public static int ip_label = 2131820658;
        public static int ip_unavailable = 2131820659;
        public static int offline_detail = 2131820761;
        public static int offline_message = 2131820762;
        public static int offline_step_1_body = 2131820763;
        public static int offline_step_1_title = 2131820764;
        public static int offline_step_2_body = 2131820765;
        public static int offline_step_2_title = 2131820766;
        public static int offline_step_3_body = 2131820767;
        public static int offline_step_3_title = 2131820768;
        public static int offline_steps_title = 2131820769;
        public static int offline_title = 2131820770;
        public static int pairing_error_hint = 2131820771;
        public static int pairing_error_title = 2131820772;
        public static int pairing_instructions = 2131820773;
        public static int pairing_title = 2131820774;
        public static int pairing_url = 2131820775;
        public static int screen_id_label = 2131820781;
        public static int time_label = 2131820789;
        public static int zone_unavailable = 2131820790;

        private string() {}
    }

    public static final class style {
        public static int Theme_QuaraZo = 2131886662;

        private style() {}
    }
}
