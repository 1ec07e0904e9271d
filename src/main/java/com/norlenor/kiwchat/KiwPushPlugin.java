/*
 * Hands events from the native side to the app's screen. CallActionReceiver calls deliverHangup
 * when Tutup is pressed on the ongoing-call notification; the MainActivity that is created at that
 * moment (it registers itself in screen) clears the call it shows. With no screen nothing is done.
 */
package com.norlenor.kiwchat;

/** Jembatan dari sisi native ke layar app. */
public final class KiwPushPlugin {

  /** Layar yang sedang ada; diisi dan dikosongkan oleh MainActivity. */
  static MainActivity screen;

  private KiwPushPlugin() {}

  /** Tombol "Tutup": suruh layar bersihkan panggilan. */
  public static void deliverHangup() {
    MainActivity s = screen;
    if (s != null) s.clearCall();
  }
}
