package com.philips.cl.multiroomsoundlib;

public final class R {

    public static final class id {
        public static final int main_layout = 2131362432;
        public static final int list = 2131362430;
        public static final int text = 2131362316;
        public static final int image = 2131362315;
        public static final int button1 = 2131362431;
        public static final int notification_image_iv = 2131362433;
        public static final int notification_middle_layout = 2131362434;
        public static final int notification_middle_layout2 = 2131362435;
        public static final int notification_middle_layout3 = 2131362436;
        public static final int notification_action_ll = 2131362441;
        public static final int notification_speaker = 2131362437;
        public static final int prev = 2131362442;
        public static final int notification_artist = 2131362438;
        public static final int notification_track_title = 2131362439;
        public static final int play = 2131362443;
        public static final int stop = 2131362445;
        public static final int close = 2131362440;
        public static final int pause = 2131362444;
        public static final int next = 2131362446;
    }

    public static final class attr {
        public static final int state_playing = 2130772099;
        public static final int state_paused = 2130772100;
    }

    public static final class styleable {
        public static final int[] playstate = {2130772099, 2130772100};
        public static final int playstate_state_paused = 1;
        public static final int playstate_state_playing = 0;

    }

    public static final class string {
        /**String ID's*/
        public static final int app_name = 2130968602;
        public static final int next_track = 2130968832;
        public static final int play_pause = 2130968845;
        public static final int previous_track = 2130968850;
        public static final int sound_settings = 2130968882;
        public static final int net_rssi = 2130968815;
        public static final int net_macaddress = 2130968812;
        public static final int net_status = 2130968818;
        public static final int net_region = 2130968814;
        public static final int net_gateway = 2130968810;
        public static final int net_ssid = 2130968817;
        public static final int net_ipaddress = 2130968811;
        public static final int net_subnetmask = 2130968819;
        public static final int net_secondarydns = 2130968816;
        public static final int net_wlan = 2130968821;
        public static final int net_wired = 2130968820;
        public static final int net_primarydns = 2130968813;
        public static final int streaming_title = 2130968924;
        public static final int legal_settings = 2130968798;
        public static final int third_party_ack_settings = 2130968926;
        public static final int auto_audio_in_settings = 2130968603;
        public static final int airstudio = 2130968600;
        public static final int factory_reset_settings = 2130968648;
        public static final int unknown_region = 2130968933;
        public static final int unknow_metadata = 2130968932;
        public static final int speaker_not_visible = 2130968904;
        public static final int standby = 2130968920;
        public static final int disabled = 2130968631;
        public static final int enabled = 2130968640;
        public static final int europe = 2130968644;
        public static final int usa = 2130968935;
        public static final int japan = 2130968792;
        public static final int canada = 2130968610;
        public static final int setting_audio_delay_title = 2130968856;
        public static final int hello = 2130969033;
        public static final int spain = 2130968894;
        public static final int communication_with_speaker_error = 2130968612;
        public static final int firmware_upgrade_settings = 2130968653;
        public static final int home_network_not_visible = 2130968782;
        public static final int multiple_speakers_playing = 2130968809;
        public static final int error_with_wifi = 2130968643;
        public static final int error_home_network_connection = 2130968642;
        public static final int source_auxin = 2130968886;
        public static final int source_bluetooth = 2130968887;
        public static final int source_bluetooth_pairing = 2130968888;
        public static final int france = 2130968654;
        public static final int sleep_timer = 2130968880;
        public static final int language_settings = 2130969034;
        public static final int audio_notification_settings = 2130969035;
        public static final int network_settings = 2130968823;
        public static final int speaker_information = 2130968897;
        public static final int wifi_setup_error_phone_could_not_connect_to_ssid_subtitle = 2130968946;
        public static final int source_services = 2130968892;
        public static final int stop = 2130968923;
        public static final int wifi_setup_error_phone_could_not_connect_to_ssid_text = 2130968947;
        public static final int this_mobile_device_is_not_connected = 2130968929;
        public static final int possibly_in_wps_mode = 2130968846;
        public static final int source_spotify = 2130968893;
        public static final int source_local = 2130968889;
        public static final int source_network = 2130968890;
        public static final int source_radio = 2130968891;
        public static final int fatal_error_browsing_internet_radio = 2130968650;
        public static final int fatal_error = 2130968649;

    }

    public static final class style {
        /**Style ID's*/
        public static final int AppBaseTheme = 2131230720;
        public static final int NotificationText = 2131230786;
        public static final int NotificationTitle = 2131230787;
        public static final int AppTheme = 2131230791;
    }

    public static final class drawable {
        /**Drawables*/
        public static final int btn_player_pause_normal = 2130837697;
        public static final int btn_player_pause_disabled = 2130837696;
        public static final int btn_player_pause_pressed = 2130837698;
        public static final int btnstate_player_pause = 2130837762;
        public static final int btn_player_play_normal = 2130837700;
        public static final int btn_player_play_disabled = 2130837699;
        public static final int btn_player_play_pressed = 2130837701;
        public static final int btnstate_player_play = 2130837763;
        public static final int btn_player_prev_normal = 2130837705;
        public static final int btn_player_prev_disabled = 2130837704;
        public static final int btn_player_prev_pressed = 2130837706;
        public static final int btnstate_player_previous = 2130837764;
        public static final int btn_player_next_normal = 2130837694;
        public static final int btn_player_next_disabled = 2130837693;
        public static final int btn_player_next_pressed = 2130837695;
        public static final int btnstate_player_next = 2130837761;
        public static final int btn_player_stop_normal = 2130837722;
        public static final int btn_player_stop_disabled = 2130837721;
        public static final int btn_player_stop_pressed = 2130837723;
        public static final int btnstate_player_stop = 2130837768;
        public static final int close = 2130837775;
        public static final int icon = 2130837797;
        public static final int image_appicon_notification = 2130837825;
        public static final int image_music_art_default = 2130837860;
        public static final int separator_horizontal_top = 2130837976;
        public static final int standby = 2130838009;
        public static final int standby_on = 2130838010;
        public static final int stub = 2130838011;

    }

    public static final class layout{
        public static final int item = 2130903184;
        public static final int notification_large = 2130903230;
        public static final int notification_small = 2130903231;
        public static final int main = 2130903228;

    }


}
