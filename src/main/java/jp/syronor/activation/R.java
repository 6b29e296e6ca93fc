package jp.syronor.activation;

public final class R {
    public static final class menu {
        public static final int activity_tstore_activations = 2131689472;
    }
    public static final class string {
        public static final int hello_world = 2131492976;
        public static final int ka_access_3g;
        public static final int ka_access_timed_out = 2131492964;
        public static final int ka_bracket_c;
        public static final int ka_bracket_d;
        public static final int ka_bracket_o;
        public static final int ka_buy_button = 2131492942;
        public static final int ka_cancel;
        public static final int ka_checking_license = 2131492940;
        public static final int ka_contacting_server = 2131492962;
        public static final int ka_different_device;
        public static final int ka_empty_error;
        public static final int ka_error = 2131492953;
        public static final int ka_failed;
        public static final int ka_failed_message;
        public static final int ka_failed_message2;
        public static final int ka_failed_message3;
        public static final int ka_invalid_cookie;
        public static final int ka_invalid_device;
        public static final int ka_syronor_web;
        public static final int ka_licensing;
        public static final int ka_mail_button;
        public static final int ka_mailbody;
        public static final int ka_mailconfirm;
        public static final int ka_mailtitle;
        public static final int ka_not_purchased;
        public static final int ka_over_quota = 2131492950;
        public static final int ka_proceed;
        public static final int ka_quit_button;
        public static final int ka_server_error = 2131492949;
        public static final int ka_server_failure;
        public static final int ka_success;
        public static final int ka_success_dialog;
        public static final int ka_thanks_purchase;
        public static final int ka_thanks_title;
        public static final int ka_tstore_auth_error;
        public static final int ka_tstore_no_internet_error;
        public static final int ka_tstore_no_tstore_error;
        public static final int ka_tstore_unknown_error;
        public static final int ka_unknown_error = 2131492954;
        public static final int ka_unlicensed_dialog_body;
        public static final int ka_version = 2131492983;
        public static final int menu_settings = 2131492977;
        public static final int title_activity_tstore_activations = 2131492978;
        static {
            ka_access_3g = 2131492948;
            ka_bracket_c = 2131492968;
            ka_bracket_d = 2131492969;
            ka_bracket_o = 2131492967;
            ka_cancel = 2131492946;
            ka_different_device = 2131492975;
            ka_empty_error = 2131492973;
            ka_failed = 2131492955;
            ka_failed_message = 2131492956;
            ka_failed_message2 = 2131492957;
            ka_failed_message3 = 2131492958;
            ka_invalid_cookie = 2131492965;
            ka_invalid_device = 2131492974;
            ka_syronor_web = 2131492961;
            ka_licensing = 2131492947;
            ka_mail_button = 2131492943;
            ka_mailbody = 2131492970;
            ka_mailconfirm = 2131492972;
            ka_mailtitle = 2131492971;
            ka_not_purchased = 2131492966;
            ka_proceed = 2131492945;
            ka_quit_button = 2131492944;
            ka_server_failure = 2131492963;
            ka_success = 2131492951;
            ka_success_dialog = 2131492952;
            ka_thanks_purchase = 2131492959;
            ka_thanks_title = 2131492960;
            ka_tstore_auth_error = 2131492979;
            ka_tstore_no_internet_error = 2131492981;
            ka_tstore_no_tstore_error = 2131492980;
            ka_tstore_unknown_error = 2131492982;
            ka_unlicensed_dialog_body = 2131492941;
        }
    }
    public static final class id {
        public static final int menu_settings = 2131427430;
    }
}
