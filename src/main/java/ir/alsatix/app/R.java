package ir.alsatix.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131099758;
    public static int splash_ground = 2131100398;
    public static int widget_divider = 2131100407;
    public static int widget_down = 2131100408;
    public static int widget_muted = 2131100409;
    public static int widget_navy = 2131100410;
    public static int widget_navy_2 = 2131100411;
    public static int widget_stale = 2131100412;
    public static int widget_teal = 2131100413;
    public static int widget_text = 2131100414;
    public static int widget_up = 2131100415;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230890;
    public static int ic_launcher_foreground = 2131230891;
    public static int ic_splash_mark = 2131230900;
    public static int splash = 2131230974;
    public static int widget_bg = 2131230978;
    public static int widget_logo_fallback = 2131230979;
    public static int widget_pct_chip = 2131230980;

    private drawable() {}
  }

  public static final class font {
    public static int yekan_bakh = 2131296256;
    public static int yekan_bakh_bold = 2131296257;
    public static int yekan_bakh_regular = 2131296258;

    private font() {}
  }

  public static final class id {
    public static int widget_canvas = 2131362302;
    public static int widget_canvas_s = 2131362303;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131558429;
    public static int widget_portfolio = 2131558514;
    public static int widget_portfolio_small = 2131558515;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_background = 2131689473;
    public static int ic_launcher_foreground = 2131689474;
    public static int ic_launcher_round = 2131689475;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131886108;
    public static int custom_url_scheme = 2131886146;
    public static int package_name = 2131886270;
    public static int title_activity_main = 2131886284;
    public static int widget_portfolio_desc = 2131886285;
    public static int widget_portfolio_label = 2131886286;
    public static int widget_portfolio_label_small = 2131886287;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131951625;
    public static int AppTheme_NoActionBar = 2131951627;
    public static int AppTheme_NoActionBarLaunch = 2131951628;

    private style() {}
  }

  public static final class xml {
    public static int config = 2132082688;
    public static int file_paths = 2132082689;
    public static int portfolio_widget_info = 2132082690;
    public static int portfolio_widget_small_info = 2132082691;

    private xml() {}
  }
}
