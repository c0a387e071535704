package com.dalretor.app;

/**
 * Resource ID constants.
 */
public final class R {
  private R() {}
  public static final class color {
    public static int brand_bg=0x7f050021;
    public static int brand_border=0x7f050022;
    public static int brand_surface=0x7f050023;
    public static int ic_launcher_background=0x7f05003f;
    public static int like_green=0x7f050040;
    public static int nope_red=0x7f05004d;
    public static int super_blue=0x7f05005e;
    public static int text_primary=0x7f050065;
    public static int text_secondary=0x7f050066;
    public static int tinder_pink=0x7f050067;
    public static int tinder_pink_soft=0x7f050068;
    private color() {}
  }
  public static final class drawable {
    public static int bg_aurora=0x7f070051;
    public static int bg_btn_flame=0x7f070052;
    public static int bg_gate_card=0x7f070053;
    public static int bg_gate_card_back=0x7f070054;
    public static int bg_gate_gradient=0x7f070055;
    public static int bg_story_ring=0x7f070056;
    public static int ic_flame=0x7f070067;
    public static int ic_launcher_background=0x7f070068;
    public static int ic_launcher_foreground=0x7f070069;
    public static int splash=0x7f070078;
    private drawable() {}
  }
  public static final class id {
    public static int gate_confirm=0x7f080063;
    public static int gate_leave=0x7f080064;
    private id() {}
  }
  public static final class layout {
    public static int activity_gate=0x7f0b001c;
    public static int activity_main=0x7f0b001d;
    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_foreground=0x7f0c0001;
    public static int ic_launcher_round=0x7f0c0002;
    private mipmap() {}
  }
  public static final class string {
    public static int app_name=0x7f0d001c;
    public static int back_press_exit=0x7f0d001d;
    public static int custom_url_scheme=0x7f0d0026;
    public static int err_offline_message=0x7f0d0027;
    public static int err_offline_title=0x7f0d0028;
    public static int err_region_message=0x7f0d0029;
    public static int err_region_title=0x7f0d002a;
    public static int err_retry=0x7f0d002b;
    public static int err_server_message=0x7f0d002c;
    public static int err_server_title=0x7f0d002d;
    public static int err_support=0x7f0d002e;
    public static int err_timeout_message=0x7f0d002f;
    public static int err_timeout_title=0x7f0d0030;
    public static int gate_body=0x7f0d0034;
    public static int gate_brand=0x7f0d0035;
    public static int gate_confirm=0x7f0d0036;
    public static int gate_footnote=0x7f0d0037;
    public static int gate_leave=0x7f0d0038;
    public static int gate_tagline=0x7f0d0039;
    public static int gate_title=0x7f0d003a;
    public static int package_name=0x7f0d003c;
    public static int title_activity_main=0x7f0d003f;
    public static int update_downloading=0x7f0d0040;
    public static int update_failed=0x7f0d0041;
    public static int update_install=0x7f0d0042;
    public static int update_later=0x7f0d0043;
    public static int update_message=0x7f0d0044;
    public static int update_now=0x7f0d0045;
    public static int update_perm_hint=0x7f0d0046;
    public static int update_perm_message=0x7f0d0047;
    public static int update_perm_open=0x7f0d0048;
    public static int update_perm_title=0x7f0d0049;
    public static int update_progress=0x7f0d004a;
    public static int update_ready=0x7f0d004b;
    public static int update_retry=0x7f0d004c;
    public static int update_starting=0x7f0d004d;
    public static int update_title_forced=0x7f0d004e;
    public static int update_title_optional=0x7f0d004f;
    private string() {}
  }
  public static final class style {
    public static int AppTheme=0x7f0e0005;
    public static int AppTheme_NoActionBar=0x7f0e0006;
    public static int AppTheme_NoActionBarLaunch=0x7f0e0007;
    public static int GateTheme=0x7f0e00ab;
    public static int DalretorDialog=0x7f0e00ac;
    private style() {}
  }
  public static final class xml {
    public static int config=0x7f100000;
    public static int file_paths=0x7f100001;
    public static int network_security_config=0x7f100003;
    private xml() {}
  }
}
