package com.ralronia.rnbridge;

public final class R {
    private R() {}
    
    public static final class dimen {
        private dimen() {}
        public static int vdo_media_button_height = 2131166316;
        public static int vdo_media_button_width = 2131166317;
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
    }
    
    public static final class layout {
        private layout() {}
        public static int activity_vdo_player = 2131558428;
        public static int vdo_control_view = 2131558576;
    }
    
    public static final class id {
        private id() {}
        public static int online_vdo_player_fragment = 2131362410;
        public static int vdo_controller_bg = 2131362680;
        public static int vdo_error = 2131362683;
        public static int vdo_error_text = 2131362684;
        public static int vdo_loader = 2131362687;
        public static int vdo_seekbar = 2131362698;
        public static int vdo_control_panel = 2131362679;
        public static int vdo_play = 2131362689;
        public static int vdo_pause = 2131362688;
        public static int vdo_rewind = 2131362695;
        public static int vdo_ffwd = 2131362686;
        public static int vdo_position = 2131362693;
        public static int vdo_duration = 2131362681;
        public static int vdo_enter_fullscreen = 2131362682;
        public static int vdo_exit_fullscreen = 2131362685;
        public static int vdo_speed = 2131362699;
        public static int vdo_captions = 2131362676;
        public static int vdo_quality = 2131362694;
    }
    
    public static final class drawable {
        private drawable() {}
        public static int ic_action_play_light = 2131231019;
        public static int ic_action_pause_light = 2131231018;
        public static int ic_action_full_screen = 2131231017;
        public static int ic_action_return_from_full_screen = 2131231020;
        public static int ic_play_arrow_white_24dp = 2131231232;
        public static int ic_play_arrow_white_48dp = 2131231233;
        public static int ic_pause_white_24dp = 2131231229;
        public static int ic_pause_white_48dp = 2131231230;
        public static int ic_replay_10_white_24dp = 2131231234;
        public static int ic_forward_10_white_24dp = 2131231043;
        public static int ic_fullscreen_white_24dp = 2131231046;
        public static int ic_fullscreen_exit_white_24dp = 2131231044;
        public static int ic_fullscreen_white_36dp = 2131231047;
        public static int ic_fullscreen_exit_white_36dp = 2131231045;
        public static int ic_closed_caption_white_24dp = 2131231034;
        public static int ic_closed_caption_white_36dp = 2131231035;
        public static int ic_movie_black_24dp = 2131231092;
        public static int ic_high_quality_white_24dp = 2131231080;
        public static int ic_error_white_48dp = 2131231039;
        public static int ic_error_white_36dp = 2131231038;
        public static int ic_replay_white_48dp = 2131231235;
    }
    
    public static final class style {
        private style() {}
        public static int VdoMediaButton = 2132018066;
    }
}
