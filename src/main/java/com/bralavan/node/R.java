package com.bralavan.node;

public final class R {
  private R() {}

  public static final class color {
    public static int accent_sky = 2131034139;
    public static int accent_teal = 2131034140;
    public static int bg_dark = 2131034147;
    public static int card_border = 2131034158;
    public static int card_dark = 2131034159;
    public static int danger_red = 2131034164;
    public static int text_muted = 2131034886;
    public static int text_white = 2131034887;

    private color() {}
  }

  public static final class drawable {
    public static int card_bg = 2131165313;
    public static int ic_launcher_background = 2131165329;
    public static int ic_launcher_foreground = 2131165330;

    private drawable() {}
  }

  public static final class id {
    public static int batteryOptButton = 2131230809;
    public static int heartbeatsText = 2131230929;
    public static int heightText = 2131230930;
    public static int nodeIdText = 2131231035;
    public static int pinHomeButton = 2131231074;
    public static int relayText = 2131231083;
    public static int statusIndicator = 2131231148;
    public static int statusText = 2131231149;
    public static int toggleButton = 2131231190;
    public static int uptimeText = 2131231206;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    public static int channel_desc = 2131689515;
    public static int channel_name = 2131689516;
    public static int status_stopped = 2131689641;
    public static int status_validating = 2131689642;

    private string() {}
  }

  public static final class style {
    public static int Theme_SynthosNode = 2131755633;

    private style() {}
  }
}
