package com.teldatec.beatlock.audio;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int beatlock_notification = 0x7f07007c;
  }
}
