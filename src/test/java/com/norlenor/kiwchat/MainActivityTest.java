/*
 * Checks MainActivity as it is opened by the launcher and by each notification's PendingIntent,
 * reading the text of its single TextView. Pressing a PendingIntent under Robolectric only records
 * the started activity, so press returns that intent to build the activity or to feed onNewIntent.
 * The last test ties the activity's resume and pause to the KiwNotif.foreground flag that keeps
 * rings away.
 */
package com.norlenor.kiwchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Map;

/** Jobs 8 and 9: the app's start, the notifications opening it, and its foreground flag. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);

  static String shown(Activity a) {
    // The content frame's first child is the TextView that onCreate sets as content view.
    return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
  }

  /** Menekan PendingIntent notifikasi: intent yang dijalankan Android untuk activity. */
  private Intent press(PendingIntent pi) throws Exception {
    pi.send();
    Intent started = shadowOf(app).getNextStartedActivity();
    // Every notification here must open MainActivity.
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    return started;
  }

  @Test
  public void launcherOpensTheApp() {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    assertEquals("KiwChat", shown(a));
    // Holds only when the run's SDK is 33 or higher; below that onCreate asks for RECORD_AUDIO
    // alone.
    assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
        .containsAll(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)));
  }

  @Test
  public void notificationsOpenTheScreen() throws Exception {
    KiwNotif.showCall(app, Map.of("callId", "c1", "roomId", "3"));
    Notification ring = shadowOf(nm).getNotification(KiwNotif.CALL_NOTIF_ID);
    // The full-screen intent opens the ring text with its callId.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, press(ring.fullScreenIntent)).setup();
    assertEquals("Panggilan masuk c1", shown(c.get()));

    // newIntent goes through onNewIntent, as singleTop hands a later notification press to the
    // running screen.
    c.newIntent(press((PendingIntent) ring.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)));
    assertEquals("Mengangkat panggilan c1", shown(c.get()));

    KiwNotif.showNote(app, Map.of("tag", "room-3", "roomId", "3"));
    // The note's notification id is expected to come from its tag: the absolute value of the tag's
    // hash modulo 100000, plus 8000.
    c.newIntent(press(shadowOf(nm).getNotification(Math.abs("room-3".hashCode() % 100000) + 8000).contentIntent));
    assertEquals("Ruang obrolan #3", shown(c.get()));
  }

  @Test
  public void noRingWhileTheAppIsInFront() {
    KiwMessagingService fcm = Robolectric.setupService(KiwMessagingService.class);
    RemoteMessage call = new RemoteMessage.Builder("kiw@fcm.googleapis.com")
        .addData("type", "call").addData("callId", "c1").build();
    // setup runs through onResume, which sets the flag, so this call push must not ring.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    assertTrue(KiwNotif.foreground);
    fcm.onMessageReceived(call);
    assertNull(shadowOf(nm).getNotification(KiwNotif.CALL_NOTIF_ID));

    // onPause clears the flag, so the same call push now rings.
    c.pause();
    assertFalse(KiwNotif.foreground);
    fcm.onMessageReceived(call);
    assertNotNull(shadowOf(nm).getNotification(KiwNotif.CALL_NOTIF_ID));
  }
}
