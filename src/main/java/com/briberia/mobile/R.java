package com.briberia.mobile;

public final class R {
    private R() {
    }

    public static final class color {
        public static int briberia_black = 2131099740;
        public static int briberia_green = 2131099741;

        private color() {
        }
    }

    public static final class drawable {
        public static int game_logo = 2131230864;

        private drawable() {
        }
    }

    public static final class id {
        public static int accept_pp_and_tos_label = 2131361798;
        public static int fb_login_button = 2131361917;
        public static int google_login_button = 2131361928;
        public static int guest_login_button = 2131361930;
        public static int imageView = 2131361940;
        public static int login_buttons = 2131361952;
        public static int main_content = 2131361953;
        public static int pp_and_tos_label = 2131361976;
        public static int privacy_policy_button = 2131361977;
        public static int progressBar = 2131361978;
        public static int statusText = 2131362018;
        public static int terms_of_service_button = 2131362038;
        public static int webView = 2131362061;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_game = 2131558428;
        public static int activity_main = 2131558429;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int card0 = 2131689472;
        public static int card1 = 2131689473;
        public static int card2 = 2131689474;
        public static int card3 = 2131689475;
        public static int card4 = 2131689476;
        public static int card5 = 2131689477;
        public static int card6 = 2131689478;
        public static int cards_dealing_1 = 2131689479;
        public static int cards_dealing_2 = 2131689480;
        public static int cards_dealing_3 = 2131689481;
        public static int cards_put_on_table = 2131689482;
        public static int challenge_received = 2131689483;
        public static int error = 2131689486;
        public static int loser = 2131689488;
        public static int table = 2131689489;
        public static int watch_tick = 2131689490;
        public static int winner = 2131689491;

        private raw() {
        }
    }

    public static final class string {
        public static int accept_privacy_and_tos = 2131755035;
        public static int and = 2131755036;
        public static int app_name = 2131755040;
        public static int cancel_button_text = 2131755048;
        public static int close_button_text = 2131755049;
        public static int continue_anyway = 2131755097;
        public static int continue_button_text = 2131755098;
        public static int default_web_client_id = 2131755101;
        public static int error = 2131755103;
        public static int error_loading_game_message = 2131755104;
        public static int error_loading_privacy_dialog_message = 2131755105;
        public static int error_loading_terms_of_service_dialog_message = 2131755106;
        public static int facebook_app_id = 2131755107;
        public static int facebook_client_token = 2131755108;
        public static int firebase_database_url = 2131755120;
        public static int gcm_defaultSenderId = 2131755121;
        public static int google_api_key = 2131755125;
        public static int google_app_id = 2131755126;
        public static int google_crash_reporting_api_key = 2131755127;
        public static int google_storage_bucket = 2131755128;
        public static int guest_login_button_text = 2131755129;
        public static int loading_game = 2131755130;
        public static int locale_folder = 2131755131;
        public static int login_canceled = 2131755132;
        public static int not_channel_gifts_description = 2131755137;
        public static int not_channel_gifts_name = 2131755138;
        public static int not_channel_info_description = 2131755139;
        public static int not_channel_info_name = 2131755140;
        public static int not_channel_requests_description = 2131755141;
        public static int not_channel_requests_name = 2131755142;
        public static int not_game_request_message = 2131755143;
        public static int not_gift_gold_message = 2131755144;
        public static int not_gift_gold_title = 2131755145;
        public static int ok_button_text = 2131755157;
        public static int privacy_policy_title = 2131755158;
        public static int project_id = 2131755159;
        public static int server_oauth_client_id = 2131755168;
        public static int ssl_auth_not_trusted = 2131755169;
        public static int ssl_cert_expired = 2131755170;
        public static int ssl_cert_not_valid_yet = 2131755171;
        public static int ssl_error_dialog_title = 2131755172;
        public static int ssl_error_msg = 2131755173;
        public static int ssl_host_mismatch = 2131755174;
        public static int terms_of_service_title = 2131755176;
        public static int unable_to_connect_message = 2131755177;
        public static int update_button_text = 2131755178;
        public static int update_dialog_message = 2131755179;
        public static int update_dialog_title = 2131755180;
        public static int update_manually_message = 2131755181;
        public static int update_manually_title = 2131755182;
        public static int updating_client_message = 2131755183;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820549;
        public static int BaseAppTheme = 2131820714;
        public static int StartupTheme = 2131820759;

        private style() {
        }
    }

    public static final class xml {
        public static int fileprovider = 2131951618;

        private xml() {
        }
    }
}
