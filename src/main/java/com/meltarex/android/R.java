package com.meltarex.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int nav_account = 2130968603;
    public static int nav_discover = 2130968604;
    public static int nav_folder = 2130968605;
    public static int nav_home = 2130968606;
    public static int nav_refresh = 2130968607;
    public static int nav_search = 2130968608;
    public static int nova_mark = 2130968622;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131296257;
    public static int notification_channel = 2131296365;

    private string() {}
  }

  public static final class style {
    public static int Theme_DarkNova = 2131361801;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131492865;
    public static int network_security_config = 2131492867;

    private xml() {}
  }
}
