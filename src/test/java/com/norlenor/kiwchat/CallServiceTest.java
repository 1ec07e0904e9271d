/*
 * Drives KiwCallService the way Android would: each start goes through KiwCallService.start, and
 * the recorded service intent is then fed to onStartCommand of one service instance per test. The
 * tests check the foreground notification built from peer, video, active and startedAt, the static
 * KiwNotif.inCall flag, the wake lock, and the cleanup done by stop, by task removal or when the
 * microphone permission is missing.
 */
package com.norlenor.kiwchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 7: KiwCallService.start / stop, with the service Android would run for the started intent. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Null at the start of each test, since JUnit builds a new test object per method; kept so a
   * second start reaches the running service.
   */
  private ServiceController<KiwCallService> service;

  @Before
  public void setUp() {
    // Static flag that earlier tests may leave set.
    KiwNotif.inCall = false;
    // Without it start posts nothing, as nothingStartsWithoutRecordAudio shows.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  /** KiwCallService.start, lalu Android menjalankan onStartCommand dengan intent itu. */
  private Notification start(String peer, boolean video, boolean active, long startedAt) {
    KiwCallService.start(app, peer, video, active, startedAt);
    Intent i = shadowOf(app).getNextStartedService();
    // Created once; later starts only deliver a new intent, as Android does for a service already
    // running.
    if (service == null) service = Robolectric.buildService(KiwCallService.class, i).create();
    service.withIntent(i).startCommand(0, 1);
    assertEquals(KiwCallService.NOTIF_ID, shadowOf(service.get()).getLastForegroundNotificationId());
    return shadowOf(service.get()).getLastForegroundNotification();
  }

  private static String text(Notification n) {
    return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test
  public void ongoingCallUntilStop() {
    // Active call started at 1000000: that value must come back as the notification's when, with a
    // chronometer.
    Notification n = start("Budi", false, true, 1_000_000L);
    assertTrue(KiwNotif.inCall);
    assertEquals(KiwCallService.CH_ONGOING, n.getChannelId());
    assertEquals("Budi", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Panggilan berlangsung", text(n));
    assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    assertEquals(1_000_000L, n.when);
    assertEquals("Tutup", n.actions[0].title.toString());
    assertEquals("kiw.hangup", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
    // The wake lock is held while the call runs.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    // start kedua memperbarui notifikasi yang sama
    n = start("Budi", true, false, 0L);
    // The second start, with video and not yet active, updates the same notification: the text
    // changes and the manager still holds one.
    assertEquals("Panggilan video • menyambungkan…", text(n));
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());

    KiwCallService.stop(app);
    assertFalse(KiwNotif.inCall);
    assertEquals(KiwCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Robolectric only records the stop; destroy runs onDestroy, which must release the wake lock
    // and leave the foreground.
    service.destroy();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(service.get()).isForegroundStopped());
  }

  @Test
  public void otherTextsAndChronometerFromNow() {
    long before = System.currentTimeMillis();
    // An empty peer gives the title KiwChat, and startedAt 0 on an active call makes when the
    // current time, checked between before and the moment after.
    Notification n = start("", true, true, 0L);
    assertEquals("KiwChat", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Panggilan video berlangsung", text(n));
    assertTrue(n.when >= before && n.when <= System.currentTimeMillis());
    n = start("Ani", false, false, 0L);
    assertEquals("Panggilan • menyambungkan…", text(n));
    // A call not yet active shows no chronometer.
    assertFalse(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
  }

  @Test
  public void taskRemovalCleansUp() {
    start("Budi", false, true, 1L);
    // The user swiping the app away; it must clean up like stop and also stop the service itself.
    service.get().onTaskRemoved(null);
    assertFalse(KiwNotif.inCall);
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void nothingStartsWithoutRecordAudio() {
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    KiwCallService.start(app, "Budi", false, true, 1L);
    // No service intent is recorded and inCall stays false.
    assertNull(shadowOf(app).getNextStartedService());
    assertFalse(KiwNotif.inCall);
  }
}
