package com.teldatec.beatlock.appupdate;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int beatlock_update_channel = 0x7f100023;

    public static int beatlock_update_channel_desc = 0x7f100024;

    public static int beatlock_update_downloading = 0x7f100025;

    public static int beatlock_update_failed_text = 0x7f100026;

    public static int beatlock_update_failed_title = 0x7f100027;

    public static int beatlock_update_ready_text = 0x7f100028;

    public static int beatlock_update_ready_title = 0x7f100029;
  }

  public static final class xml {
    private xml() {}

    public static int beatlock_update_paths = 0x7f130000;
  }
}
