package net.sytenex.app;

/**
 * Generated resource reference class.
 * This allows Java code to reference the generated resources.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0503b2;
        public static int purple_500 = 0x7f0503b3;
        public static int purple_700 = 0x7f0503b4;
        public static int teal_200 = 0x7f0503c1;
        public static int teal_700 = 0x7f0503c2;
        public static int white = 0x7f0503c7;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070092;
        public static int ic_launcher_foreground = 0x7f070093;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001e;
        // Shared
        public static int common_cancel = 0x7f0f0038;
        public static int common_create = 0x7f0f0039;
        public static int common_default_device_name = 0x7f0f003a;
        public static int common_save = 0x7f0f003b;
        // Error messages
        public static int err_bad_refresh = 0x7f0f003f;
        public static int err_peer_refused = 0x7f0f0040;
        public static int err_peer_stopped_screen = 0x7f0f0041;
        public static int err_session_expired = 0x7f0f0042;
        // Foreground service
        public static int fg_channel_desc = 0x7f0f0048;
        public static int fg_channel_name = 0x7f0f0049;
        public static int fg_default = 0x7f0f004a;
        public static int fg_sharing_both = 0x7f0f004b;
        public static int fg_sharing_files = 0x7f0f004c;
        public static int fg_sharing_network = 0x7f0f004d;
        // File manager
        public static int fm_apply = 0x7f0f004e;
        public static int fm_delete = 0x7f0f004f;
        public static int fm_delete_dir_hint = 0x7f0f0050;
        public static int fm_delete_file_hint = 0x7f0f0051;
        public static int fm_delete_many = 0x7f0f0052;
        public static int fm_delete_many_hint = 0x7f0f0053;
        public static int fm_delete_one = 0x7f0f0054;
        public static int fm_download = 0x7f0f0055;
        public static int fm_download_failed = 0x7f0f0056;
        public static int fm_empty = 0x7f0f0057;
        public static int fm_group = 0x7f0f0058;
        public static int fm_hide_hidden = 0x7f0f0059;
        public static int fm_new_folder = 0x7f0f005a;
        public static int fm_no_viewer = 0x7f0f005b;
        public static int fm_open = 0x7f0f005c;
        public static int fm_others = 0x7f0f005d;
        public static int fm_owner = 0x7f0f005e;
        public static int fm_permissions = 0x7f0f005f;
        public static int fm_read_failed = 0x7f0f0060;
        public static int fm_rename = 0x7f0f0061;
        public static int fm_save_failed = 0x7f0f0062;
        public static int fm_saved = 0x7f0f0063;
        public static int fm_select = 0x7f0f0064;
        public static int fm_select_all = 0x7f0f0065;
        public static int fm_selected = 0x7f0f0066;
        public static int fm_show_hidden = 0x7f0f0067;
        public static int fm_sort_date = 0x7f0f0068;
        public static int fm_sort_name = 0x7f0f0069;
        public static int fm_sort_size = 0x7f0f006a;
        public static int fm_upload_failed = 0x7f0f006b;
        public static int fm_uploaded = 0x7f0f006c;
        // Link states
        public static int link_connected = 0x7f0f0072;
        public static int link_connecting = 0x7f0f0073;
        public static int link_failed = 0x7f0f0074;
        public static int link_offline = 0x7f0f0075;
        public static int link_ready = 0x7f0f0076;
        // Network
        public static int net_go = 0x7f0f0132;
        public static int net_url_hint = 0x7f0f0133;
        // Peer screen
        public static int peer_coming_soon = 0x7f0f013a;
        public static int peer_no_services = 0x7f0f013b;
        public static int peer_unknown_name = 0x7f0f013c;
        public static int peer_unreachable = 0x7f0f013d;
        // Password toggle
        public static int pw_hide = 0x7f0f013e;
        public static int pw_show = 0x7f0f013f;
        // Remote desktop
        public static int rd_clear = 0x7f0f0142;
        public static int rd_control = 0x7f0f0143;
        public static int rd_original_size = 0x7f0f0144;
        public static int rd_quality_high = 0x7f0f0145;
        public static int rd_quality_low = 0x7f0f0146;
        public static int rd_quality_standard = 0x7f0f0147;
        public static int rd_quality_ultra = 0x7f0f0148;
        public static int rd_type_here = 0x7f0f0149;
        public static int rd_waiting_frame = 0x7f0f014a;
        // Registry
        public static int reg_bytes = 0x7f0f014b;
        public static int reg_default_value = 0x7f0f014c;
        public static int reg_empty_key = 0x7f0f014d;
        public static int reg_new_key = 0x7f0f014e;
        public static int reg_read_only = 0x7f0f014f;
        public static int reg_root = 0x7f0f0150;
        public static int reg_unknown_type = 0x7f0f0151;
        public static int reg_unreadable = 0x7f0f0152;
        // Settings
        public static int settings_add_folder = 0x7f0f0158;
        public static int settings_all_files = 0x7f0f0159;
        public static int settings_all_files_sub = 0x7f0f015a;
        public static int settings_background = 0x7f0f015b;
        public static int settings_background_caps = 0x7f0f015c;
        public static int settings_background_hint = 0x7f0f015d;
        public static int settings_background_sub = 0x7f0f015e;
        public static int settings_browse = 0x7f0f015f;
        public static int settings_files_sub = 0x7f0f0160;
        public static int settings_language_caps = 0x7f0f0161;
        public static int settings_language_system = 0x7f0f0162;
        public static int settings_network_sub = 0x7f0f0163;
        public static int settings_no_shares = 0x7f0f0164;
        public static int settings_region_auto = 0x7f0f0165;
        public static int settings_region_caps = 0x7f0f0166;
        public static int settings_region_eu = 0x7f0f0167;
        public static int settings_region_hint = 0x7f0f0168;
        public static int settings_region_main = 0x7f0f0169;
        public static int settings_region_us = 0x7f0f016a;
        public static int settings_service_hint = 0x7f0f016b;
        public static int settings_share_folder = 0x7f0f016c;
        public static int settings_shared_caps = 0x7f0f016d;
        public static int settings_term_font = 0x7f0f016e;
        public static int settings_term_font_hint = 0x7f0f016f;
        public static int settings_terminal_caps = 0x7f0f0170;
        public static int settings_title = 0x7f0f0171;
        // Share
        public static int share_default_name = 0x7f0f0172;
        public static int share_pick_device = 0x7f0f0173;
        public static int share_send_here = 0x7f0f0174;
        public static int share_sending_many = 0x7f0f0175;
        public static int share_sending_one = 0x7f0f0176;
        public static int share_target = 0x7f0f0177;
        // Services
        public static int svc_desktop = 0x7f0f017f;
        public static int svc_files = 0x7f0f0180;
        public static int svc_network = 0x7f0f0181;
        public static int svc_registry = 0x7f0f0182;
        public static int svc_sysinfo = 0x7f0f0183;
        public static int svc_terminal = 0x7f0f0184;
        // System Info
        public static int sysinfo_activity_monitoring = 0x7f0f0186;
        public static int sysinfo_arch = 0x7f0f0187;
        public static int sysinfo_cores = 0x7f0f0188;
        public static int sysinfo_cpu_history = 0x7f0f0189;
        public static int sysinfo_cpu_usage = 0x7f0f018a;
        public static int sysinfo_hardware_specs = 0x7f0f018b;
        public static int sysinfo_hostname = 0x7f0f018c;
        public static int sysinfo_mem_history = 0x7f0f018d;
        public static int sysinfo_memory = 0x7f0f018e;
        public static int sysinfo_memory_format = 0x7f0f018f;
        public static int sysinfo_network_interfaces = 0x7f0f0190;
        public static int sysinfo_os = 0x7f0f0191;
        public static int sysinfo_swap = 0x7f0f0192;
        public static int sysinfo_swap_format = 0x7f0f0193;
        public static int sysinfo_uptime = 0x7f0f0194;
        public static int sysinfo_uptime_days_format = 0x7f0f0195;
        public static int sysinfo_uptime_hours_format = 0x7f0f0196;
        // Update
        public static int upd_available = 0x7f0f01a4;
        public static int upd_body = 0x7f0f01a5;
        public static int upd_downloading = 0x7f0f01a6;
        public static int upd_install = 0x7f0f01a7;
        public static int upd_not_now = 0x7f0f01a8;
        // Wizard
        public static int wiz_all_set = 0x7f0f01a9;
        public static int wiz_all_set_named = 0x7f0f01aa;
        public static int wiz_back = 0x7f0f01ab;
        public static int wiz_connected_named = 0x7f0f01ac;
        public static int wiz_continue = 0x7f0f01ad;
        public static int wiz_continue_guest = 0x7f0f01ae;
        public static int wiz_device_name = 0x7f0f01af;
        public static int wiz_device_name_hint = 0x7f0f01b0;
        public static int wiz_e2e = 0x7f0f01b1;
        public static int wiz_e2e_reassure = 0x7f0f01b2;
        public static int wiz_get_started = 0x7f0f01b3;
        public static int wiz_guest_session = 0x7f0f01b4;
        public static int wiz_login = 0x7f0f01b5;
        public static int wiz_name_device = 0x7f0f01b6;
        public static int wiz_name_device_sub = 0x7f0f01b7;
        public static int wiz_open_workspace = 0x7f0f01b8;
        public static int wiz_password = 0x7f0f01b9;
        public static int wiz_pitch = 0x7f0f01ba;
        public static int wiz_secure_sign_in = 0x7f0f01bb;
        public static int wiz_sign_in_sub = 0x7f0f01bc;
        public static int wiz_sign_in_title = 0x7f0f01bd;
        public static int wiz_this_device = 0x7f0f01be;
        public static int wiz_welcome = 0x7f0f01bf;
        // Workspace
        public static int ws_cannot_reach = 0x7f0f01c0;
        public static int ws_connected = 0x7f0f01c1;
        public static int ws_connecting = 0x7f0f01c2;
        public static int ws_connecting_mesh = 0x7f0f01c3;
        public static int ws_devices = 0x7f0f01c4;
        public static int ws_log_out = 0x7f0f01c5;
        public static int ws_no_devices = 0x7f0f01c6;
        public static int ws_other_account = 0x7f0f01c7;
        public static int ws_restoring = 0x7f0f01c8;
        public static int ws_sign_in_elsewhere = 0x7f0f01c9;
        public static int ws_still_signed_in = 0x7f0f01ca;
        public static int ws_still_signed_in_as = 0x7f0f01cb;
        public static int ws_try_again = 0x7f0f01cc;
        public static int ws_your_account = 0x7f0f01cd;
    }

    public static final class style {
        private style() {}
        public static int Theme_SyteNex = 0x7f100354;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;
    }
}
