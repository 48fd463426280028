package store.ra3i.vpos;

public final class R {
  private R() {}

  public static final class drawable {
    public static int bg_chip=2131230841;
    public static int ic_act_cache=2131230857;
    public static int ic_act_diag=2131230858;
    public static int ic_act_full=2131230859;
    public static int ic_act_lang=2131230860;
    public static int ic_act_lite=2131230861;
    public static int ic_act_lock=2131230862;
    public static int ic_act_reload=2131230863;
    public static int ic_act_settings=2131230864;
    public static int ic_act_update=2131230865;
    public static int ic_launcher_background=2131230876;
    public static int ic_launcher_foreground=2131230877;
    public static int ic_notification=2131230885;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=2131623936;
    public static int ic_launcher_round=2131623937;
    private mipmap() {}
  }

  public static final class layout {
    public static int activity_main=2131492892;
    private layout() {}
  }

  public static final class id {
    public static int actionSheet=2131296306;
    public static int appIcon=2131296337;
    public static int brandBadge=2131296356;
    public static int btnLock=2131296357;
    public static int btnMenu=2131296358;
    public static int edgeCatcher=2131296432;
    public static int progress=2131296620;
    public static int sheetScrim=2131296659;
    public static int splash=2131296675;
    public static int splashBrand=2131296676;
    public static int statusChip=2131296693;
    public static int swipeRefresh=2131296699;
    public static int titleText=2131296733;
    public static int topBar=2131296737;
    public static int webView=2131296765;
    private id() {}
  }

  public static final class string {
    public static int action_full_pos=2131755035;
    public static int action_lite_pos=2131755036;
    public static int actions_title=2131755037;
    public static int add_printer=2131755038;
    public static int added_s=2131755039;
    public static int app_name=2131755041;
    public static int auto_update_check=2131755043;
    public static int background_service=2131755044;
    public static int battery_hint=2131755045;
    public static int battery_optimization=2131755046;
    public static int biometric_unlock=2131755047;
    public static int branch_printer_set=2131755054;
    public static int branch_tag=2131755055;
    public static int bt_devices=2131755056;
    public static int cache_cleared=2131755057;
    public static int cancel=2131755065;
    public static int ch_group_ops=2131755066;
    public static int ch_group_sys=2131755067;
    public static int ch_new_order=2131755068;
    public static int ch_new_order_desc=2131755069;
    public static int ch_order_ready=2131755070;
    public static int ch_order_ready_desc=2131755071;
    public static int ch_printer=2131755072;
    public static int ch_printer_desc=2131755073;
    public static int ch_service=2131755074;
    public static int ch_service_desc=2131755075;
    public static int ch_sync=2131755076;
    public static int ch_sync_desc=2131755077;
    public static int ch_system=2131755078;
    public static int ch_system_desc=2131755079;
    public static int ch_waiter_call=2131755080;
    public static int ch_waiter_call_desc=2131755081;
    public static int copied_to_clipboard=2131755087;
    public static int copies_per_receipt=2131755088;
    public static int copy_diagnostics=2131755089;
    public static int corrupt_data=2131755090;
    public static int customer_display_url=2131755091;
    public static int delete=2131755093;
    public static int device_data_wiped=2131755094;
    public static int device_name=2131755095;
    public static int diag_app=2131755096;
    public static int diag_branch=2131755097;
    public static int diag_connected=2131755098;
    public static int diag_invoices=2131755099;
    public static int diag_language=2131755100;
    public static int diag_local_ip=2131755101;
    public static int diag_name=2131755102;
    public static int diag_network=2131755103;
    public static int diag_none=2131755104;
    public static int diag_not_present=2131755105;
    public static int diag_printer_reachable=2131755106;
    public static int diag_printers=2131755107;
    public static int diag_prints=2131755108;
    public static int diag_queue=2131755109;
    public static int diag_server=2131755110;
    public static int diag_status=2131755111;
    public static int diag_sunmi=2131755112;
    public static int diag_today=2131755113;
    public static int diag_type=2131755114;
    public static int diag_version=2131755115;
    public static int diagnostics_title=2131755116;
    public static int discover_printers=2131755117;
    public static int discovering=2131755118;
    public static int download=2131755119;
    public static int downloading_update=2131755120;
    public static int edit=2131755121;
    public static int edit_printer=2131755122;
    public static int enter_pin=2131755123;
    public static int escalate_after=2131755126;
    public static int escalate_orders=2131755127;
    public static int failed_with=2131755131;
    public static int field_device_bt_usb=2131755132;
    public static int field_name=2131755133;
    public static int field_paper=2131755134;
    public static int field_role=2131755135;
    public static int field_type=2131755136;
    public static int file_chooser_none=2131755137;
    public static int file_chooser_title=2131755138;
    public static int flush_queue=2131755146;
    public static int flushed_n=2131755147;
    public static int flushed_queued_prints=2131755148;
    public static int found_n=2131755149;
    public static int health_checking=2131755153;
    public static int health_close=2131755154;
    public static int health_grade_down=2131755155;
    public static int health_grade_excellent=2131755156;
    public static int health_grade_good=2131755157;
    public static int health_grade_slow=2131755158;
    public static int health_log=2131755159;
    public static int health_network=2131755160;
    public static int health_printer=2131755161;
    public static int health_queue=2131755162;
    public static int health_refresh=2131755163;
    public static int health_server=2131755164;
    public static int health_title=2131755165;
    public static int hint_bt_usb=2131755167;
    public static int idle_lock_minutes=2131755169;
    public static int keep_awake=2131755171;
    public static int kiosk_mode=2131755172;
    public static int lang_arabic=2131755173;
    public static int lang_english=2131755174;
    public static int language=2131755175;
    public static int language_hint=2131755176;
    public static int latest_version=2131755177;
    public static int lock_title=2131755178;
    public static int menu_check_update=2131755217;
    public static int menu_clear_cache=2131755218;
    public static int menu_diagnostics=2131755219;
    public static int menu_language=2131755220;
    public static int menu_lock=2131755221;
    public static int menu_reload=2131755222;
    public static int menu_settings=2131755223;
    public static int no=2131755286;
    public static int no_active_printer=2131755287;
    public static int no_app_for_link=2131755288;
    public static int no_internet=2131755289;
    public static int no_paired_bt=2131755290;
    public static int no_print_history=2131755291;
    public static int no_printers=2131755292;
    public static int no_printers_found=2131755293;
    public static int no_usb_devices=2131755294;
    public static int notif_action_open=2131755295;
    public static int notif_admin_title=2131755296;
    public static int notif_perm_body=2131755297;
    public static int notif_perm_title=2131755298;
    public static int notif_printer_down_body=2131755299;
    public static int notif_printer_down_queued=2131755300;
    public static int notif_printer_down_title=2131755301;
    public static int notif_server_down_body=2131755302;
    public static int notif_server_down_title=2131755303;
    public static int notif_shift_invoices=2131755304;
    public static int notif_shift_prints=2131755305;
    public static int notif_shift_title=2131755306;
    public static int notif_unsynced_title=2131755307;
    public static int notification_settings=2131755308;
    public static int offline=2131755309;
    public static int online=2131755310;
    public static int paper_width=2131755311;
    public static int pin_code=2131755317;
    public static int pin_enabled=2131755318;
    public static int pin_printer=2131755319;
    public static int pinned_ok=2131755320;
    public static int prefer_image_print=2131755321;
    public static int print_history=2131755322;
    public static int print_quality=2131755323;
    public static int print_quality_hint=2131755324;
    public static int printer_builtin=2131755325;
    public static int printer_confirmed=2131755326;
    public static int printer_default_name=2131755327;
    public static int printer_inner=2131755328;
    public static int printer_locked=2131755329;
    public static int printer_sunmi=2131755330;
    public static int printer_system_pdf=2131755331;
    public static int printer_unconfirmed=2131755332;
    public static int printers=2131755333;
    public static int quality_fast=2131755334;
    public static int quality_high=2131755335;
    public static int refresh=2131755336;
    public static int reprint=2131755337;
    public static int reprinted_ok=2131755338;
    public static int restore_last_screen=2131755339;
    public static int restored_last_screen=2131755340;
    public static int save=2131755341;
    public static int save_settings=2131755342;
    public static int saved_ok=2131755343;
    public static int screen_pinning=2131755344;
    public static int sec_notifications=2131755349;
    public static int sec_operation=2131755350;
    public static int sec_printing=2131755351;
    public static int sec_security=2131755352;
    public static int sec_server_device=2131755353;
    public static int sent_ok=2131755354;
    public static int server_address=2131755355;
    public static int set_pin_first=2131755356;
    public static int settings_search=2131755357;
    public static int settings_search_none=2131755358;
    public static int settings_title=2131755359;
    public static int setup_back=2131755360;
    public static int setup_done=2131755361;
    public static int setup_finish=2131755362;
    public static int setup_next=2131755363;
    public static int setup_rerun=2131755364;
    public static int setup_server_placeholder=2131755365;
    public static int setup_server_required=2131755366;
    public static int setup_skip=2131755367;
    public static int setup_step=2131755368;
    public static int setup_step_pin=2131755369;
    public static int setup_step_pin_hint=2131755370;
    public static int setup_step_printer=2131755371;
    public static int setup_step_printer_hint=2131755372;
    public static int setup_step_server=2131755373;
    public static int setup_step_server_hint=2131755374;
    public static int setup_title=2131755375;
    public static int share_diagnostics=2131755376;
    public static int shift_summary_hour=2131755377;
    public static int sound_enabled=2131755380;
    public static int status_checking=2131755382;
    public static int status_chip_desc=2131755383;
    public static int status_kiosk=2131755384;
    public static int status_offline=2131755385;
    public static int status_printer_down=2131755386;
    public static int status_printer_none=2131755387;
    public static int status_printer_ok=2131755388;
    public static int status_server_unreachable=2131755389;
    public static int svc_body=2131755390;
    public static int svc_title=2131755391;
    public static int test=2131755392;
    public static int test_connection=2131755393;
    public static int test_print=2131755394;
    public static int testing_connection=2131755395;
    public static int theme=2131755396;
    public static int theme_dark=2131755397;
    public static int theme_hint=2131755398;
    public static int theme_light=2131755399;
    public static int theme_system=2131755400;
    public static int tts_new_order=2131755401;
    public static int tts_no_arabic=2131755402;
    public static int tts_no_engine=2131755403;
    public static int tts_open_voice_settings=2131755404;
    public static int tts_order_ready=2131755405;
    public static int tts_order_ready_hint=2131755406;
    public static int tts_repeat=2131755407;
    public static int tts_voice_title=2131755408;
    public static int tts_waiter_call=2131755409;
    public static int unlock=2131755410;
    public static int update_available=2131755411;
    public static int update_failed=2131755412;
    public static int update_later=2131755413;
    public static int update_notes_default=2131755414;
    public static int usb_devices=2131755415;
    public static int use_printer=2131755416;
    public static int versions_downloading=2131755417;
    public static int versions_failed=2131755418;
    public static int versions_hint=2131755419;
    public static int versions_install=2131755420;
    public static int versions_installed=2131755421;
    public static int versions_loading=2131755422;
    public static int versions_newer=2131755423;
    public static int versions_not_available=2131755424;
    public static int versions_older=2131755425;
    public static int versions_refresh=2131755426;
    public static int versions_same=2131755427;
    public static int versions_title=2131755428;
    public static int vibrate_enabled=2131755429;
    public static int warn_rooted=2131755430;
    public static int worker_mode=2131755431;
    public static int wrong_pin=2131755432;
    public static int yes=2131755433;
    private string() {}
  }

  public static final class xml {
    public static int file_paths=2131951616;
    public static int locales_config=2131951617;
    public static int network_security_config=2131951618;
    private xml() {}
  }

  public static final class style {
    public static int Theme_VPos=2131821172;
    public static int Theme_VPos_Config=2131821173;
    public static int Theme_VPos_Splash=2131821174;
    private style() {}
  }

  public static final class plurals {
    public static int notif_unsynced_body=2131689473;
    private plurals() {}
  }

  public static final class bool {
    public static int topbar_show_brand=2131034115;
    private bool() {}
  }

  public static final class color {
    public static int accent=2131099673;
    public static int accent_dark=2131099674;
    public static int bg=2131099683;
    public static int black=2131099685;
    public static int config_accent=2131099700;
    public static int config_bg=2131099701;
    public static int config_card=2131099702;
    public static int config_field=2131099703;
    public static int config_hint=2131099704;
    public static int config_muted=2131099705;
    public static int config_on_accent=2131099706;
    public static int config_outline=2131099707;
    public static int config_primary=2131099708;
    public static int config_stroke=2131099709;
    public static int config_text=2131099710;
    public static int ok=2131100415;
    public static int primary=2131100416;
    public static int primary_dark=2131100417;
    public static int surface=2131100432;
    public static int text_muted=2131100439;
    public static int warn=2131100442;
    public static int white=2131100443;
    private color() {}
  }

  public static final class dimen {
    public static int health_panel_pad=2131165332;
    public static int health_spark_h=2131165333;
    public static int settings_header_text=2131165982;
    public static int settings_max_width=2131165983;
    public static int settings_pad_bottom=2131165984;
    public static int settings_pad_h=2131165985;
    public static int settings_pad_top=2131165986;
    public static int topbar_brand_text=2131165995;
    public static int topbar_btn=2131165996;
    public static int topbar_chip_max=2131165997;
    public static int topbar_chip_text=2131165998;
    public static int topbar_icon=2131165999;
    public static int topbar_pad_h=2131166000;
    public static int topbar_pad_v=2131166001;
    public static int topbar_title_text=2131166002;
    private dimen() {}
  }
}
