package com.briderio.chilltv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int stage = 0x7f03000d;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f050000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Chill = 0x7f0d0025;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f0f0000;
  }
}
