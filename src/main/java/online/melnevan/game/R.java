package online.melnevan.game;

public final class R {
  private R() {}

  public static final class color {
    public static int background = 0x7f05001d;
    public static int primary = 0x7f0502ed;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070090;
    public static int ic_launcher_foreground = 0x7f070091;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;
    private string() {}
  }

  public static final class style {
    public static int Theme_Melnevan_Fullscreen = 0x7f10020b;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f120000;
    public static int update_files = 0x7f120001;
    private xml() {}
  }
}
