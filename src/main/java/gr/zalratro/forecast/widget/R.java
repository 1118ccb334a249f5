package gr.zalratro.forecast.widget;

public final class R {
  private R() {}

  public static final class drawable {
    public static int alert_cloud_fog = 2130968576;
    public static int alert_cloud_lightning = 2130968577;
    public static int alert_cloud_rain = 2130968578;
    public static int alert_droplets = 2130968579;
    public static int alert_flame = 2130968580;
    public static int alert_mountain_snow = 2130968581;
    public static int alert_snowflake = 2130968582;
    public static int alert_thermometer_snowflake = 2130968583;
    public static int alert_thermometer_sun = 2130968584;
    public static int alert_triangle_alert = 2130968585;
    public static int alert_waves = 2130968586;
    public static int alert_wind = 2130968587;
    public static int ic_place_bell = 2130968609;
    public static int ic_place_delete = 2130968610;
    public static int ic_place_heart = 2130968611;
    public static int ic_refresh65 = 2130968612;
    public static int ic_search = 2130968613;
    public static int ic_stat_zalratro = 2130968614;
    public static int zalratro_icon = 2130968627;
    public static int widget_background = 2130968628;
    public static int widget_preview0 = 2130968629;
    public static int widget_preview1 = 2130968630;
    public static int widget_preview10 = 2130968631;
    public static int widget_preview2 = 2130968632;
    public static int widget_preview3 = 2130968633;
    public static int widget_preview4 = 2130968634;
    public static int widget_preview5 = 2130968635;
    public static int widget_preview6 = 2130968636;
    public static int widget_preview7 = 2130968637;
    public static int widget_preview8 = 2130968638;
    public static int widget_preview9 = 2130968639;
    private drawable() {}
  }
  public static final class font {
    public static int google = 2131034112;
    private font() {}
  }
  public static final class id {
    public static int widget_canvas = 2131099724;
    public static int widget_clock_date = 2131099725;
    public static int widget_clock_time = 2131099726;
    public static int widget_refresh = 2131099727;
    public static int widget_root = 2131099728;
    private id() {}
  }
  public static final class layout {
    public static int weather_widget = 2131230727;
    public static int weather_widget_clock_pill = 2131230728;
    public static int weather_widget_clock_tall = 2131230729;
    public static int weather_widget_clock_wide = 2131230730;
    private layout() {}
  }
  public static final class raw {
    public static int weather_notification = 2131296257;
    private raw() {}
  }
  public static final class string {
    public static int widget_0 = 2131361812;
    public static int widget_1 = 2131361813;
    public static int widget_2 = 2131361814;
    public static int widget_3 = 2131361815;
    public static int widget_4 = 2131361816;
    public static int widget_clock = 2131361817;
    public static int widget_description = 2131361818;
    public static int widget_lock65 = 2131361819;
    private string() {}
  }
  public static final class style {
    public static int AppTheme = 2131427328;
    private style() {}
  }
  public static final class xml {
    public static int weather_widget = 2131558400;
    public static int weather_widget0 = 2131558401;
    public static int weather_widget1 = 2131558402;
    public static int weather_widget10 = 2131558403;
    public static int weather_widget2 = 2131558404;
    public static int weather_widget3 = 2131558405;
    public static int weather_widget4 = 2131558406;
    public static int weather_widget5 = 2131558407;
    public static int weather_widget6 = 2131558408;
    public static int weather_widget7 = 2131558409;
    public static int weather_widget8 = 2131558410;
    public static int weather_widget9 = 2131558411;
    private xml() {}
  }
}
