/*
 * Handles two notification-button broadcasts. "kiw.hangup" ends the ongoing call by notifying the
 * UI side and stopping KiwCallService. "kiw.reject" removes the ringing notification and then
 * reports the rejection to the server. The report runs on a new thread under goAsync, so onReceive
 * returns at once while the broadcast stays alive until postReject calls finish.
 */
package com.norlenor.kiwchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Tombol "Tolak" dari notifikasi panggilan (bisa ditekan TANPA buka app) dan
 * tombol "Tutup" dari notifikasi panggilan berlangsung.
 * Penolakan dikirim lewat POST /api/call/push-reject setelah dering dibersihkan.
 */
public class CallActionReceiver extends BroadcastReceiver {

  /**
   * Runs off the main thread. The finally block always disconnects and calls result.finish(), so
   * the pending broadcast is released even when building or sending the request throws.
   */
  private static void postReject(String callId, String key, PendingResult result) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(KiwNotif.BASE_URL + "/api/call/push-reject").openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      JSONObject body = new JSONObject();
      body.put("callId", callId);
      body.put("key", key);
      try (OutputStream os = conn.getOutputStream()) {
        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      conn.getResponseCode();     // baca respons supaya koneksi selesai
    } catch (Exception ignored) {
      // Best-effort: kegagalan diabaikan.
    } finally {
      if (conn != null) conn.disconnect();
      result.finish();
    }
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    String action = intent.getAction();
    if ("kiw.hangup".equals(action)) {
      KiwPushPlugin.deliverHangup();       // suruh UI bersihkan panggilan
      KiwCallService.stop(ctx);            // lepas foreground-service panggilan
      return;
    }
    // Any action other than the two handled here is ignored.
    if (!"kiw.reject".equals(action)) return;
    String callId = intent.getStringExtra("callId");
    String key    = intent.getStringExtra("key");

    // Hapus notifikasi dering segera (respons cepat ke user).
    KiwNotif.cancelCall(ctx, callId);

    // Lapor "tolak" ke server tanpa nge-freeze UI.
    if (callId == null || key == null) return;
    // Reached only when both extras are present. A missing callId still cleared the ring above,
    // because cancelCall then cancels whatever is ringing.
    PendingResult result = goAsync();
    new Thread(() -> postReject(callId, key, result)).start();
  }
}
