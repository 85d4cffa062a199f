package com.nordanix.plugins.asocial.basegameutils;

// Wrapper for string resources from base-gameutils

public final class R {

    private R() {}

    public static final class string {

        public static final int invite_friends = 0x7f1200c0;
        public static final int leaderboards_not_available_title = 0x7f1200c6;
        public static final int gamehelper_license_failed = 0x7f12009a;
        public static final int sign_in_with_Google = 0x7f1201a8;
        public static final int resolve_Using = 0x7f120191;
        public static final int gamehelper_unknown_error = 0x7f12009c;
        public static final int gift_toast = 0x7f12009e;
        public static final int gamehelper_app_misconfigured = 0x7f120099;
        public static final int google_play_services_out_of_date_prompt_button_yes = 0x7f1200af;
        public static final int local = 0x7f1200c8;
        public static final int gPlus_signedIn_message = 0x7f120097;
        public static final int sign_in = 0x7f1201a7;
        public static final int cloud = 0x7f120045;
        public static final int google_play_services_out_of_date_title = 0x7f1200b0;
        public static final int which_Save_Data_To_Use = 0x7f1201d7;
        public static final int gamehelper_sign_in_failed = 0x7f12009b;
        public static final int attention = 0x7f120030;
        public static final int google_Plus_Load_Complete = 0x7f1200a8;
        public static final int gPlus_signedIn_title = 0x7f120098;
        public static final int google_play_services_out_of_date_prompt_button_no = 0x7f1200ae;
        public static final int google_Plus_SignIn_Message = 0x7f1200ac;
        public static final int connection_Lost_On_Load = 0x7f12006f;
        public static final int achievements_not_available_title = 0x7f12001f;
        public static final int google_Plus_Restart_Game = 0x7f1200aa;
        public static final int leaderboards_not_available_message = 0x7f1200c5;
        public static final int google_Plus_Load_or_Save_Message = 0x7f1200a9;
        public static final int leaderboards_and_achievements_signIn_message = 0x7f1200c4;
        public static final int achievements_not_available_message = 0x7f12001e;
        public static final int app_facebook_id = 0x7f120021;
        public static final int require_internet = 0x7f120190;
        public static final int google_Plus_Restore_Title = 0x7f1200ab;
        public static final int google_play_services_out_of_date_message = 0x7f1200ad;

        private string() {}
    }
}
