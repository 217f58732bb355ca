package com.garravik.android;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int austinlogo = 0x7f040000;

    public static int austino_icon = 0x7f040001;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0b0000;
  }
}
