/*
 * The launcher activity and the app's screen. Every notification opens it through
 * KiwNotif.openApp with the extras kiw_action, kiw_call and kiw_room; singleTop hands a later one
 * to onNewIntent. While resumed it sets KiwNotif.foreground, which keeps rings and message
 * notifications off the open app. While created it is the screen that KiwPushPlugin hands a
 * hangup to.
 */
package com.norlenor.kiwchat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

/** Layar utama KiwChat: menampilkan panggilan atau ruang yang diminta notifikasi. */
public class MainActivity extends Activity {
  private TextView text;
  private boolean showsCall = false;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    text = new TextView(this);
    setContentView(text);
    KiwPushPlugin.screen = this;
    // Izin yang dibutuhkan: notifikasi (Android 13+) dan mikrofon untuk KiwCallService.
    requestPermissions(Build.VERSION.SDK_INT >= 33
        ? new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO}
        : new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    show(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    show(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    KiwNotif.foreground = true;
  }

  @Override
  protected void onPause() {
    KiwNotif.foreground = false;
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (KiwPushPlugin.screen == this) KiwPushPlugin.screen = null;
    super.onDestroy();
  }

  private void show(Intent i) {
    String action = i.getStringExtra("kiw_action");
    String call = i.getStringExtra("kiw_call");
    showsCall = action != null && !"room".equals(action);
    if ("room".equals(action)) {
      text.setText("Ruang obrolan #" + i.getIntExtra("kiw_room", 0));
    } else if ("answer".equals(action)) {
      text.setText("Mengangkat panggilan " + call);
    } else if ("ring".equals(action)) {
      text.setText("Panggilan masuk " + call);
    } else if (showsCall) {
      text.setText("Panggilan berlangsung");
    } else {
      text.setText("KiwChat");
    }
  }

  /** Dari KiwPushPlugin.deliverHangup: panggilan yang tampil dibersihkan. */
  void clearCall() {
    if (!showsCall) return;
    showsCall = false;
    text.setText("Panggilan selesai");
  }
}
