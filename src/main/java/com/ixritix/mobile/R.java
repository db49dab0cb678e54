package com.ixritix.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099726;

    public static int iconBackground = 2131099800;

    public static int notification_icon_color = 2131100645;

    public static int splashscreen_background = 2131100661;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_iconnexttologo = 2131230839;

    public static int ic_launcher_background = 2131231082;

    public static int node_modules_exporouter_assets_arrow_down = 2131231415;

    public static int node_modules_exporouter_assets_arrow_right = 2131231416;

    public static int node_modules_exporouter_assets_checkmark = 2131231417;

    public static int node_modules_exporouter_assets_error = 2131231418;

    public static int node_modules_exporouter_assets_file = 2131231419;

    public static int node_modules_exporouter_assets_forward = 2131231420;

    public static int node_modules_exporouter_assets_pkg = 2131231421;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131231422;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131231423;

    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131231424;

    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131231425;

    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131231426;

    public static int node_modules_exporouter_assets_sitemap = 2131231427;

    public static int node_modules_exporouter_assets_unmatched = 2131231428;

    public static int notification_icon = 2131231436;

    public static int rn_edit_text_material = 2131231488;

    public static int splashscreen_logo = 2131231490;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427407;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_foreground = 2131755009;

    public static int ic_launcher_round = 2131755010;
  }

  public static final class raw {
    private raw() {}

    public static int assets_spokennumbers_ar_0 = 2131886080;

    public static int assets_spokennumbers_ar_1 = 2131886081;

    public static int assets_spokennumbers_ar_2 = 2131886082;

    public static int assets_spokennumbers_ar_3 = 2131886083;

    public static int assets_spokennumbers_ar_4 = 2131886084;

    public static int assets_spokennumbers_ar_5 = 2131886085;

    public static int assets_spokennumbers_ar_6 = 2131886086;

    public static int assets_spokennumbers_ar_7 = 2131886087;

    public static int assets_spokennumbers_ar_8 = 2131886088;

    public static int assets_spokennumbers_ar_9 = 2131886089;

    public static int assets_spokennumbers_ar_a = 2131886090;

    public static int assets_spokennumbers_ar_b = 2131886091;

    public static int assets_spokennumbers_ar_c = 2131886092;

    public static int assets_spokennumbers_en_0 = 2131886093;

    public static int assets_spokennumbers_en_1 = 2131886094;

    public static int assets_spokennumbers_en_2 = 2131886095;

    public static int assets_spokennumbers_en_3 = 2131886096;

    public static int assets_spokennumbers_en_4 = 2131886097;

    public static int assets_spokennumbers_en_5 = 2131886098;

    public static int assets_spokennumbers_en_6 = 2131886099;

    public static int assets_spokennumbers_en_7 = 2131886100;

    public static int assets_spokennumbers_en_8 = 2131886101;

    public static int assets_spokennumbers_en_9 = 2131886102;

    public static int assets_spokennumbers_en_a = 2131886103;

    public static int assets_spokennumbers_en_b = 2131886104;

    public static int assets_spokennumbers_en_c = 2131886105;

    public static int keep = 2131886107;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131886109;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131886110;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131886111;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886112;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886113;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886114;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886115;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886116;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131886117;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131886118;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131886119;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131886120;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131886121;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886122;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886123;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131886124;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131886125;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131886126;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131886127;

    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886128;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951650;

    public static int gcm_defaultSenderId = 2131951865;

    public static int google_api_key = 2131951869;

    public static int google_app_id = 2131951870;

    public static int google_crash_reporting_api_key = 2131951871;

    public static int google_storage_bucket = 2131951872;

    public static int project_id = 2131952126;

    public static int react_native_dev_server_ip = 2131952130;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;

    public static int Theme_App_SplashScreen = 2132017822;
  }
}
