/*
 * Builds and cancels the app's notifications from push data: a call-style ringing notification
 * with reject and answer buttons, message notifications, and the channels both need. The ringing
 * call id is kept in SharedPreferences under "ring_call", so cancelCall only removes the ring that
 * belongs to the given call. cancelCall is reached from push, from the reject receiver and from a
 * note's endCall field. The volatile foreground and inCall flags are read across threads by the
 * receiver, the messaging service and KiwCallService.
 */
package com.norlenor.kiwchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import java.util.Map;

/**
 * Membangun notifikasi call-style ("Tolak / Angkat") dan notifikasi pesan
 * dari payload push FCM, langsung di sisi perangkat supaya tetap muncul
 * walau app tidak dibuka.
 */
public final class KiwNotif {

  // Properti sistem kiw.base_url mengarahkannya ke mesin ini (stubs/) untuk uji & coba.
  static final String BASE_URL = System.getProperty("kiw.base_url", "https://app.chat.example");

  static final String CH_CALL = "kiw_calls_v1";       // panggilan masuk
  static final String CH_MSG  = "kiw_msgs_v1";        // pesan
  static final int    CALL_NOTIF_ID = 7001;            // id notif dering
  static final String PREFS = "kiwpush";               // SharedPreferences

  /** App sedang di depan? Kalau iya, notifikasi panggilan/pesan tidak ditampilkan. */
  static volatile boolean foreground = false;

  /** Lagi ada panggilan aktif? Diatur oleh KiwCallService. */
  static volatile boolean inCall = false;

  private KiwNotif() {}

  /** Android 14+: apakah izin full-screen intent masih diberikan. */
  public static boolean canFullScreen(Context ctx) {
    // Before API 34, or when no NotificationManager is available, the method returns true without
    // asking the system.
    if (Build.VERSION.SDK_INT >= 34) {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      if (nm != null && !nm.canUseFullScreenIntent()) return false;
    }
    return true;
  }

  public static PendingIntent openApp(Context ctx, String action, String callId, int roomId, int reqCode) {
    Intent i = new Intent(ctx, MainActivity.class);
    // The action includes the request code so each PendingIntent wraps a different Intent. With
    // FLAG_UPDATE_CURRENT, two matching intents would share one PendingIntent and overwrite its
    // extras. Example: action "answer" with code 7003 gives "kiw.answer.7003".
    i.setAction("kiw." + action + "." + reqCode);   // beda-beda tiap notif
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    i.putExtra("kiw_action", action);
    if (callId != null) i.putExtra("kiw_call", callId);
    i.putExtra("kiw_room", roomId);
    return PendingIntent.getActivity(ctx, reqCode, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // ── Form call-style ──────────────────────────────────────────────────────

  public static void showCall(Context ctx, Map<String, String> d) {
    ensureChannels(ctx);
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;

    String callId = d.get("callId");
    if (callId == null) return;
    // The key is only passed through in the reject intent for postReject. A missing key means the
    // reject button clears the ring but sends nothing to the server.
    String secretKey = d.get("key");
    String callerName = d.get("title") != null ? d.get("title") : "KiwChat";
    boolean isVideo = "1".equals(d.get("video"));
    String body = d.get("body") != null ? d.get("body")
        : (isVideo ? "Panggilan video masuk…" : "Panggilan suara masuk…");
    int roomId = toInt(d.get("roomId"), 0);
    // Clamps ringMs to 5,000–60,000 ms with 45,000 as the default. "90000" gives 60000, "1000"
    // gives 5000, and a missing or non-numeric value gives 45000. The result becomes the
    // auto-dismiss timeout below.
    long ringMs = Math.max(5000, Math.min(60000, toLong(d.get("ringMs"), 45000)));

    // simpan panggilan yang sedang berdering
    prefs(ctx).edit().putString("ring_call", callId).apply();

    // Tombol "Tolak" -> CallActionReceiver
    Intent reject = new Intent(ctx, CallActionReceiver.class);
    reject.setAction("kiw.reject");
    reject.putExtra("callId", callId);
    reject.putExtra("key", secretKey);
    PendingIntent rejectPi = PendingIntent.getBroadcast(ctx, 7002, reject,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Tombol "Angkat" -> buka app
    PendingIntent answerPi = openApp(ctx, "answer", callId, roomId, 7003);
    // Tap notifikasi & full-screen intent
    PendingIntent contentPi = openApp(ctx, "ring", callId, roomId, 7004);
    // contentPi and fullPi carry the same extras but use request codes 7004 and 7005, so they
    // remain two separate PendingIntents.
    PendingIntent fullPi    = openApp(ctx, "ring", callId, roomId, 7005);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_CALL)
        .setSmallIcon(R.drawable.ic_stat_kiw)
        .setColor(0xFF2BB673)
        .setContentTitle(callerName)
        .setContentText(body)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setAutoCancel(false)
        .setTimeoutAfter(ringMs)
        .setContentIntent(contentPi)
        .setFullScreenIntent(fullPi, true);

    // If building the CallStyle notification throws, the catch posts the same builder with plain
    // Tolak and Angkat actions instead. Both paths add FLAG_INSISTENT to the built Notification
    // and post under CALL_NOTIF_ID, so a new ring replaces the old one.
    try {
      Person caller = new Person.Builder().setName(callerName).setImportant(true).build();
      b.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, rejectPi, answerPi)
          .setIsVideo(isVideo));
      Notification n = b.build();
      n.flags |= Notification.FLAG_INSISTENT; // bunyi berulang sampai dijawab/dibatalkan
      nm.notify(CALL_NOTIF_ID, n);
    } catch (Exception e) {
      // CallStyle gagal -> tombol aksi biasa
      b.setStyle(null);
      b.addAction(0, "Tolak", rejectPi);
      b.addAction(0, "Angkat", answerPi);
      Notification n = b.build();
      n.flags |= Notification.FLAG_INSISTENT;
      nm.notify(CALL_NOTIF_ID, n);
    }
  }

  /** Notifikasi pesan; id diturunkan dari "tag" supaya satu tag = satu notifikasi. */
  public static void showNote(Context ctx, Map<String, String> d) {
    ensureChannels(ctx);
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;

    String tag = d.get("tag") != null ? d.get("tag") : "kiw";
    int roomId = toInt(d.get("roomId"), 0);
    // The remainder lies in -99999..99999, so Math.abs never receives Integer.MIN_VALUE and the id
    // falls in 8000..107999, above the call ids. Example: a hash of -123456789 gives -56789, then
    // 56789, then 64789.
    int id = Math.abs(tag.hashCode() % 100000) + 8000;

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_MSG)
        .setSmallIcon(R.drawable.ic_stat_kiw)
        .setColor(0xFF2BB673)
        .setContentTitle(d.get("title") != null ? d.get("title") : "KiwChat")
        .setContentText(d.get("body") != null ? d.get("body") : "Pesan baru")
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(tag.startsWith("call-") ? "missed_call" : NotificationCompat.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setContentIntent(openApp(ctx, "room", null, roomId, id));
    nm.notify(id, b.build());
  }

  /** Batalkan dering; kalau callId diberikan, hanya bila cocok dengan panggilan yang berdering. */
  public static void cancelCall(Context ctx, String callId) {
    SharedPreferences sp = prefs(ctx);
    String current = sp.getString("ring_call", null);

    // Returns early only when both ids are known and differ. A null or empty callId, or no stored
    // ring, cancels unconditionally and clears the stored id.
    if (callId != null && !callId.isEmpty() && current != null && !current.equals(callId)) {
      return;                                 // panggilan lain -> biarkan
    }
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm != null) nm.cancel(CALL_NOTIF_ID);
    sp.edit().remove("ring_call").apply();
  }

  /** Bersihkan semua notifikasi kecuali notifikasi dering panggilan. */
  public static void clearNotes(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    try {
      // getActiveNotifications lists only this app's notifications. Any exception stops the loop
      // silently and leaves the remaining notifications in place.
      StatusBarNotification[] active = nm.getActiveNotifications();
      for (StatusBarNotification sbn : active) {
        int id = sbn.getId();
        if (id != CALL_NOTIF_ID) nm.cancel(id);
      }
    } catch (Exception ignored) {}
  }

  // ── Util ─────────────────────────────────────────────────────────────

  public static void ensureChannels(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;

    // Channels are created only when absent, because the app cannot change the importance, sound
    // or vibration of an existing channel. New settings need a new channel id.
    if (nm.getNotificationChannel(CH_CALL) == null) {
      NotificationChannel ch = new NotificationChannel(
          CH_CALL, "Panggilan masuk", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Dering panggilan suara & video KiwChat");
      AudioAttributes attrs = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build();
      ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attrs);
      ch.enableVibration(true);
      // Vibrates at once for 1000 ms, pauses 800 ms, vibrates 1000 ms again, then pauses 800 ms.
      ch.setVibrationPattern(new long[]{0, 1000, 800, 1000, 800});
      ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(CH_MSG) == null) {
      NotificationChannel ch = new NotificationChannel(
          CH_MSG, "Pesan", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Notifikasi pesan baru KiwChat");
      ch.enableVibration(true);
      nm.createNotificationChannel(ch);
    }
    // Channel "panggilan berlangsung" untuk KiwCallService
    KiwCallService.ensureChannel(ctx);
  }

  public static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static int toInt(String s, int def) {
    // A null or non-numeric string makes the parse throw, and the default is returned. For
    // example, toInt("12x", 0) gives 0.
    try { return Integer.parseInt(s); } catch (Exception e) { return def; }
  }

  public static long toLong(String s, long def) {
    try { return Long.parseLong(s); } catch (Exception e) { return def; }
  }
}
