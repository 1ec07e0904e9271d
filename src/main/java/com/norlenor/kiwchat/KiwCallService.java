/*
 * Keeps an active voice or video call alive in the background as a foreground service, with a
 * low-importance ongoing notification, a microphone service type on API 30+ and a partial wake
 * lock. Callers use the static start and stop helpers. start passes the peer name, video flag,
 * connected flag and start time as extras, and every onStartCommand rebuilds the notification from
 * them under one id, so a second start updates it instead of adding another. KiwNotif.inCall is
 * the shared flag: set on start and on promotion, and cleared by stop, by cleanup and by a failed
 * promotion.
 */
package com.norlenor.kiwchat;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground-service yang menjaga PANGGILAN (suara/video) tetap jalan di
 * latar belakang, dengan tipe microphone (Android 11+) dan wake lock.
 *
 * Notifikasinya memakai channel IMPORTANCE_LOW (tanpa suara/getar), terpisah
 * dari channel panggilan masuk, dan bersifat ongoing selama panggilan.
 */
public class KiwCallService extends Service {
  private static final String TAG = "KiwCallService";

  /**
   * A fixed id lets repeated onStartCommand calls replace a single notification. It differs from
   * KiwNotif.CALL_NOTIF_ID, so the ringing and ongoing notifications never replace each other.
   */
  static final int    NOTIF_ID   = 7010;          // beda dari id notif panggilan masuk (7001)
  static final String CH_ONGOING = "kiw_ongoing_v1";

  // Batas aman wake lock (4 jam); sesi panggilan nyata tidak sepanjang ini.
  private static final long WAKE_MAX_MS = 4L * 60L * 60L * 1000L;

  /**
   * True only after startForeground succeeded. cleanup checks it so stopForeground runs once, and
   * never on a service that was not promoted.
   */
  private boolean started = false;
  private PowerManager.WakeLock wakeLock;

  /**
   * Returns early if a lock is already held, so repeated starts keep one lock. Because the lock is
   * not reference-counted, the single release in cleanup frees it however many times acquire ran.
   * The timeout of 4 × 60 × 60 × 1000 = 14,400,000 ms releases it on its own if cleanup never
   * runs.
   */
  private void acquireWake() {
    if (wakeLock != null && wakeLock.isHeld()) return;
    try {
      PowerManager pm = getSystemService(PowerManager.class);
      if (pm == null) return;
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KiwChat:call");
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire(WAKE_MAX_MS);
    } catch (Exception e) {
      Log.w(TAG, "Wake lock gagal", e);
    }
  }

  /**
   * Safe to run twice: wakeLock is nulled and started is cleared, so running it from onTaskRemoved
   * and then from the following onDestroy does nothing the second time.
   */
  private void cleanup() {
    KiwNotif.inCall = false;
    try {
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    } catch (Exception ignored) {}
    wakeLock = null;
    if (started) {
      started = false;
      try {
        stopForeground(STOP_FOREGROUND_REMOVE);
      } catch (Exception ignored) {}
    }
  }

  public static void start(Context ctx, String peerName, boolean isVideo, boolean active, long startedAtMs) {
    // Tanpa izin RECORD_AUDIO service tidak dimulai; panggilannya sendiri tetap jalan.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    Intent i = new Intent(ctx, KiwCallService.class);
    i.putExtra("peer", peerName);
    i.putExtra("video", isVideo);
    i.putExtra("active", active);
    i.putExtra("startedAt", startedAtMs);
    try {
      ctx.startService(i);
    } catch (Exception e) {
      Log.w(TAG, "Service panggilan tidak bisa dimulai", e);
      return;
    }
    // Set only after startService returns without throwing, before onStartCommand has run. A
    // failed promotion there clears the flag again.
    KiwNotif.inCall = true;
  }

  public static void stop(Context ctx) {
    // flag status dilepas dulu, walau stopService gagal
    KiwNotif.inCall = false;
    try { ctx.stopService(new Intent(ctx, KiwCallService.class)); } catch (Exception ignored) {}
  }

  public static void ensureChannel(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    if (nm.getNotificationChannel(CH_ONGOING) == null) {
      NotificationChannel ch = new NotificationChannel(
          CH_ONGOING, "Panggilan berlangsung", NotificationManager.IMPORTANCE_LOW);
      ch.setDescription("Tampil selama panggilan KiwChat aktif, supaya suara tetap jalan di latar belakang");
      ch.setSound(null, null);        // diam: tidak ada suara/getar saat tersambung
      ch.enableVibration(false);
      ch.setShowBadge(false);
      ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(ch);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      // Di-restart sistem tanpa intent asli: tidak ada konteks panggilan, berhenti bersih.
      stopSelf();
      return START_NOT_STICKY;
    }

    ensureChannel(this);

    String peer = intent.getStringExtra("peer");
    String label = (peer == null || peer.isEmpty()) ? "KiwChat" : peer;
    boolean video = intent.getBooleanExtra("video", false);
    boolean active = intent.getBooleanExtra("active", false);
    long startedAtMs = intent.getLongExtra("startedAt", 0L);

    // Tombol "Tutup" di notifikasi -> CallActionReceiver ("kiw.hangup").
    Intent hangupIntent = new Intent(this, CallActionReceiver.class).setAction("kiw.hangup");
    // Request code 7012 keeps this broadcast PendingIntent separate from the reject button's 7002
    // in KiwNotif.
    PendingIntent hangupPi = PendingIntent.getBroadcast(
        this, 7012, hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // requestCode 7011 biar gak tabrakan sama PendingIntent di KiwNotif (7002-7005).
    PendingIntent openPi = KiwNotif.openApp(this, "call", null, 0, 7011);

    // The content text picks one of four strings. active false shows the connecting wording and
    // active true the in-progress wording, each with a video variant.
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ONGOING)
        .setSmallIcon(R.drawable.ic_stat_kiw)
        .setColor(0xFF2BB673)
        .setContentTitle(label)
        .setContentText(active
            ? (video ? "Panggilan video berlangsung" : "Panggilan berlangsung")
            : (video ? "Panggilan video • menyambungkan…" : "Panggilan • menyambungkan…"))
        .setSubText("Panggilan berlangsung")
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setOnlyAlertOnce(true)         // tidak bunyi/getar tiap update
        .setSilent(true)
        .setContentIntent(openPi)
        .addAction(0, "Tutup", hangupPi);

    // Android 12+: tampilkan notifikasi foreground-service tanpa ditunda.
    if (Build.VERSION.SDK_INT >= 31) {
      b.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
    }

    // Sudah tersambung: tampilkan durasi sejak waktu mulai.
    if (active) {
      b.setUsesChronometer(true);
      // A missing or zero start time falls back to now, so the chronometer counts from when this
      // notification was built. For example, startedAt 0 with active true shows a timer rising
      // from zero.
      long when = startedAtMs > 0 ? startedAtMs : System.currentTimeMillis();
      b.setWhen(when);
      b.setShowWhen(true);
    } else {
      b.setShowWhen(false);
    }

    // On API 29 and below no type is passed and the value stays 0. The microphone service type
    // exists only from API 30.
    int fgsType = 0;
    if (Build.VERSION.SDK_INT >= 30) {
      fgsType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    }
    try {
      ServiceCompat.startForeground(this, NOTIF_ID, b.build(), fgsType);
      started = true;
    } catch (Exception e) {
      // Gagal dijadikan foreground: jangan sampai app crash, berhenti bersih.
      Log.w(TAG, "startForeground gagal", e);
      KiwNotif.inCall = false;
      stopSelf();
      return START_NOT_STICKY;
    }

    KiwNotif.inCall = true;

    // Panggilan aktif -> jaga CPU tetap hidup.
    acquireWake();
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }   // tidak dipakai (started service)

  @Override
  public void onDestroy() {
    cleanup();
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Clears state first and then stops itself, so removing the app's task ends the call service.
    // The onDestroy that follows repeats cleanup with no effect.
    cleanup();
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }
}
