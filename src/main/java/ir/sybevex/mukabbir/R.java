package ir.sybevex.mukabbir;

public final class R {

    private R() {
    }

    public static final class color {

        public static int ic_launcher_background = 0x7f050035;

        private color() {
        }
    }

    public static final class drawable {

        public static int posture_qiyam = 0x7f07006a;

        public static int posture_qunut = 0x7f07006b;

        public static int posture_ruku = 0x7f07006c;

        public static int posture_sujud = 0x7f07006d;

        public static int posture_tashahhud = 0x7f07006e;

        private drawable() {
        }
    }

    public static final class font {

        public static int naskh_bold = 0x7f080000;

        public static int naskh_regular = 0x7f080001;

        public static int vazirmatn_bold = 0x7f080002;

        public static int vazirmatn_medium = 0x7f080003;

        public static int vazirmatn_regular = 0x7f080004;

        public static int vazirmatn_semibold = 0x7f080005;

        private font() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_foreground = 0x7f0d0001;

        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class raw {

        public static int sami_allah_1 = 0x7f0e0000;

        public static int sami_allah_2 = 0x7f0e0001;

        public static int takbir_1 = 0x7f0e0002;

        public static int takbir_2 = 0x7f0e0003;

        public static int takbir_ihram = 0x7f0e0004;

        private raw() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f0f001c;

        public static int camera_back = 0x7f0f0024;

        public static int camera_front = 0x7f0f0025;

        public static int camera_preview = 0x7f0f0026;

        public static int cancel = 0x7f0f0027;

        public static int current_rakat_number = 0x7f0f002a;

        public static int debug_close = 0x7f0f002b;

        public static int debug_done = 0x7f0f002c;

        public static int debug_error = 0x7f0f002d;

        public static int debug_events_title = 0x7f0f002e;

        public static int debug_export = 0x7f0f002f;

        public static int debug_export_chooser = 0x7f0f0030;

        public static int debug_graph_title = 0x7f0f0031;

        public static int debug_manual_start = 0x7f0f0032;

        public static int debug_open = 0x7f0f0033;

        public static int debug_recording = 0x7f0f0034;

        public static int debug_reset = 0x7f0f0035;

        public static int debug_save = 0x7f0f0036;

        public static int debug_sliders_title = 0x7f0f0037;

        public static int debug_title = 0x7f0f0038;

        public static int display_theme = 0x7f0f003b;

        public static int display_theme_selected = 0x7f0f003c;

        public static int err_camera = 0x7f0f003e;

        public static int err_video = 0x7f0f003f;

        public static int ev_prayer_done = 0x7f0f0040;

        public static int ev_qunut_end = 0x7f0f0041;

        public static int ev_qunut_start = 0x7f0f0042;

        public static int ev_rakat_complete = 0x7f0f0043;

        public static int ev_ruku_end = 0x7f0f0044;

        public static int ev_ruku_start = 0x7f0f0045;

        public static int ev_stand_from_tashahhud = 0x7f0f0046;

        public static int ev_sujud2_end_to_sit = 0x7f0f0047;

        public static int ev_sujud2_end_to_stand = 0x7f0f0048;

        public static int ev_sujud2_start = 0x7f0f0049;

        public static int ev_sujud_end_to_jalsa = 0x7f0f004a;

        public static int ev_sujud_start = 0x7f0f004b;

        public static int ev_takbir_ihram = 0x7f0f004c;

        public static int event_line = 0x7f0f004d;

        public static int events_none = 0x7f0f004e;

        public static int framing_get_in_frame = 0x7f0f004f;

        public static int framing_lower_phone = 0x7f0f0050;

        public static int framing_move_closer = 0x7f0f0051;

        public static int framing_raise_phone = 0x7f0f0052;

        public static int home_camera_side = 0x7f0f0053;

        public static int home_choose_hint = 0x7f0f0054;

        public static int home_rakat = 0x7f0f0055;

        public static int home_source = 0x7f0f0056;

        public static int home_title = 0x7f0f0057;

        public static int last_takbir = 0x7f0f005a;

        public static int last_takbir_title = 0x7f0f005b;

        public static int legend_baseline = 0x7f0f005c;

        public static int legend_head_scale = 0x7f0f005d;

        public static int legend_head_yaw = 0x7f0f005e;

        public static int legend_luma = 0x7f0f005f;

        public static int legend_occluded = 0x7f0f0060;

        public static int legend_posture = 0x7f0f0061;

        public static int license_later = 0x7f0f0062;

        public static int license_plan_monthly = 0x7f0f0063;

        public static int license_plan_yearly = 0x7f0f0064;

        public static int license_text = 0x7f0f0065;

        public static int license_text_web = 0x7f0f0066;

        public static int license_title = 0x7f0f0067;

        public static int log_consent_auto = 0x7f0f0068;

        public static int log_consent_body = 0x7f0f0069;

        public static int log_consent_no = 0x7f0f006a;

        public static int log_consent_title = 0x7f0f006b;

        public static int log_consent_yes = 0x7f0f006c;

        public static int monitor_address_hint = 0x7f0f00a6;

        public static int monitor_error = 0x7f0f00a7;

        public static int monitor_hide = 0x7f0f00a8;

        public static int monitor_no_lan = 0x7f0f00a9;

        public static int monitor_short = 0x7f0f00aa;

        public static int monitor_show = 0x7f0f00ab;

        public static int monitor_stop_short = 0x7f0f00ac;

        public static int open_settings = 0x7f0f00af;

        public static int param_enter_ratio = 0x7f0f00b0;

        public static int param_exit_ratio = 0x7f0f00b1;

        public static int param_final_sit = 0x7f0f00b2;

        public static int param_min_dwell = 0x7f0f00b3;

        public static int param_ruku_scale = 0x7f0f00b4;

        public static int param_swing_delta = 0x7f0f00b5;

        public static int param_yaw_delta = 0x7f0f00b6;

        public static int perm_denied = 0x7f0f00b7;

        public static int phase_qunut = 0x7f0f00b8;

        public static int pose_limited = 0x7f0f00b9;

        public static int prayer_current_step = 0x7f0f00ba;

        public static int rakat_count = 0x7f0f00bb;

        public static int record_auto = 0x7f0f00be;

        public static int record_discard = 0x7f0f00bf;

        public static int record_done_title = 0x7f0f00c0;

        public static int record_done_unsaved = 0x7f0f00c1;

        public static int record_failed = 0x7f0f00c2;

        public static int record_publish_failed = 0x7f0f00c3;

        public static int record_save_confirm = 0x7f0f00c4;

        public static int record_save_hint = 0x7f0f00c5;

        public static int record_save_short = 0x7f0f00c6;

        public static int record_saved_downloads = 0x7f0f00c7;

        public static int record_send_csv = 0x7f0f00c8;

        public static int record_send_hint = 0x7f0f00c9;

        public static int record_send_video = 0x7f0f00ca;

        public static int record_send_video_part = 0x7f0f00cb;

        public static int record_share_chooser = 0x7f0f00cc;

        public static int record_short = 0x7f0f00cd;

        public static int record_start = 0x7f0f00ce;

        public static int record_stop = 0x7f0f00cf;

        public static int record_zip_saving = 0x7f0f00d0;

        public static int recording_active = 0x7f0f00d1;

        public static int settings_source_title = 0x7f0f00d4;

        public static int settings_title = 0x7f0f00d5;

        public static int sound_mute = 0x7f0f00d6;

        public static int sound_short = 0x7f0f00d7;

        public static int sound_unmute = 0x7f0f00d8;

        public static int source_camera = 0x7f0f00d9;

        public static int source_summary = 0x7f0f00da;

        public static int source_video = 0x7f0f00db;

        public static int start = 0x7f0f00dc;

        public static int stop_session = 0x7f0f00e1;

        public static int update_invalid = 0x7f0f00e7;

        public static int update_read_failed = 0x7f0f00e8;

        public static int update_starting = 0x7f0f00e9;

        public static int uploads_auto_hint = 0x7f0f00ea;

        public static int uploads_bytes = 0x7f0f00eb;

        public static int uploads_clear = 0x7f0f00ec;

        public static int uploads_delete = 0x7f0f00ed;

        public static int uploads_delete_all = 0x7f0f00ee;

        public static int uploads_empty = 0x7f0f00ef;

        public static int uploads_failed = 0x7f0f00f0;

        public static int uploads_file = 0x7f0f00f1;

        public static int uploads_percent = 0x7f0f00f2;

        public static int uploads_progress = 0x7f0f00f3;

        public static int uploads_resume = 0x7f0f00f4;

        public static int uploads_resume_at = 0x7f0f00f5;

        public static int uploads_resume_hint = 0x7f0f00f6;

        public static int uploads_retry = 0x7f0f00f7;

        public static int uploads_send = 0x7f0f00f8;

        public static int uploads_sent_at = 0x7f0f00f9;

        public static int uploads_speed = 0x7f0f00fa;

        public static int uploads_stop = 0x7f0f00fb;

        public static int uploads_stop_all = 0x7f0f00fc;

        public static int uploads_title = 0x7f0f00fd;

        public static int uploads_wipe_text = 0x7f0f00fe;

        public static int uploads_wipe_title = 0x7f0f00ff;

        public static int video_ended = 0x7f0f0100;

        public static int video_none = 0x7f0f0101;

        public static int video_pick = 0x7f0f0102;

        public static int video_picked = 0x7f0f0103;

        private string() {
        }
    }

    public static final class xml {

        public static int file_paths = 0x7f120000;

        private xml() {
        }
    }
}
