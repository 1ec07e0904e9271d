/*
 * Feeds FCM data messages straight into KiwMessagingService.onMessageReceived and reads the
 * results from the notification manager and shared preferences. Call pushes post one ring under
 * KiwNotif.CALL_NOTIF_ID and store its callId, which later call_end pushes and notes with endCall
 * compare against; note pushes post one notification per tag. The last test swaps the system
 * notification service and SDK_INT to cover both branches of KiwNotif.canFullScreen.
 */
package com.norlenor.kiwchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/** Jobs 1-4, 10 and 11: FCM pushes through KiwMessagingService as FCM hands them in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
  private KiwMessagingService fcm;

  @Before
  public void setUp() {
    // Static flag that MainActivity may leave set; while it is true no ring would be posted.
    KiwNotif.foreground = false;
    fcm = Robolectric.setupService(KiwMessagingService.class);
  }

  /**
   * Takes key and value pairs in turn; an odd count runs past the end of the array.
   */
  private void push(String... kv) {
    RemoteMessage.Builder b = new RemoteMessage.Builder("kiw@fcm.googleapis.com");
    for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
    fcm.onMessageReceived(b.build());
  }

  private Notification ring() {
    return shadowOf(nm).getNotification(KiwNotif.CALL_NOTIF_ID);
  }

  @Test
  public void callRingsWithTolakAndAngkat() {
    push("type", "call", "callId", "c1", "key", "k1", "title", "Budi", "video", "1", "roomId", "5", "ringMs", "90000");
    Notification n = ring();
    assertEquals(KiwNotif.CH_CALL, n.getChannelId());
    assertEquals("Budi", n.extras.getString(Notification.EXTRA_TITLE));
    // ringMs 90000 is expected to be capped at 60000.
    assertEquals(60000, n.getTimeoutAfter());
    // Insistent: the ring sound repeats until the notification is handled.
    assertNotEquals(0, n.flags & Notification.FLAG_INSISTENT);
    assertNotNull(n.fullScreenIntent);
    // The stored callId is what call_end and endCall later compare with.
    assertEquals("c1", KiwNotif.prefs(ctx).getString("ring_call", null));

    Intent reject = shadowOf((PendingIntent) n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).getSavedIntent();
    assertEquals("kiw.reject", reject.getAction());
    assertEquals("c1", reject.getStringExtra("callId"));
    assertEquals("k1", reject.getStringExtra("key"));
    Intent answer = shadowOf((PendingIntent) n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)).getSavedIntent();
    assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
    assertEquals("answer", answer.getStringExtra("kiw_action"));
    // roomId "5" arrives as the int 5 in the answer intent.
    assertEquals(5, answer.getIntExtra("kiw_room", 0));
  }

  @Test
  public void ringRules() {
    // Without a callId nothing rings.
    push("type", "call", "title", "Tanpa id");        // tanpa callId -> diam
    assertNull(ring());

    push("type", "call", "callId", "c1", "ringMs", "1000", "roomId", "x");
    // ringMs 1000 is expected to be raised to 5000.
    assertEquals(5000, ring().getTimeoutAfter());
    Intent answer = shadowOf((PendingIntent) ring().extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)).getSavedIntent();
    // The default -1 shows that the unparsable roomId x is stored as 0, not left out.
    assertEquals(0, answer.getIntExtra("kiw_room", -1));
    push("type", "call", "callId", "c1", "ringMs", "lama");
    // A non-numeric ringMs falls back to 45000.
    assertEquals(45000, ring().getTimeoutAfter());
  }

  @Test
  public void callEndRemovesOnlyTheRingingCall() {
    push("type", "call", "callId", "c1");
    // A call_end for another call leaves the ring in place.
    push("type", "call_end", "callId", "c2");
    assertNotNull(ring());
    push("type", "call_end", "callId", "c1");
    assertNull(ring());
    // Ending the ringing call also clears the stored callId.
    assertNull(KiwNotif.prefs(ctx).getString("ring_call", null));
  }

  @Test
  public void noteOnePerTagAndEndCallInFront() {
    push("type", "note", "tag", "room-3", "title", "Ani", "body", "Halo", "roomId", "3");
    push("type", "note", "tag", "room-3", "body", "Halo lagi");
    push("type", "note", "tag", "call-c9");
    int roomId = Math.abs("room-3".hashCode() % 100000) + 8000;
    // Three pushes but two tags: the second room-3 note replaced the first one.
    assertEquals(2, shadowOf(nm).size());
    Notification room = shadowOf(nm).getNotification(roomId);
    assertEquals(KiwNotif.CH_MSG, room.getChannelId());
    assertEquals("Halo lagi", room.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(Notification.CATEGORY_MESSAGE, room.category);
    assertEquals("room", shadowOf(room.contentIntent).getSavedIntent().getStringExtra("kiw_action"));
    // A tag starting with call- is expected to be filed as a missed call.
    assertEquals("missed_call", shadowOf(nm).getNotification(Math.abs("call-c9".hashCode() % 100000) + 8000).category);

    push("type", "call", "callId", "c1");
    KiwNotif.foreground = true;
    // In front, this note still ends ring c1 but is not posted itself: from two notes plus the
    // ring, the count drops back to two.
    push("type", "note", "tag", "call-c1", "endCall", "c1");
    assertNull(ring());
    assertEquals(2, shadowOf(nm).size());
  }

  @Test
  public void tokenIsStored() {
    fcm.onNewToken("tok-1");
    assertEquals("tok-1", ctx.getSharedPreferences("kiwpush", Context.MODE_PRIVATE).getString("token", null));
  }

  @Test
  public void clearNotesKeepsTheRing() {
    push("type", "call", "callId", "c1");
    push("type", "note", "tag", "a");
    push("type", "note", "tag", "b");
    // Three notifications before; the notes go and the ring stays.
    KiwNotif.clearNotes(ctx);
    assertEquals(1, shadowOf(nm).size());
    assertNotNull(ring());
  }

  @Test
  public void canFullScreenAsksTheSystemFrom34() {
    // Robolectric's default notification service refuses full-screen use.
    assertFalse(KiwNotif.canFullScreen(ctx));         // sistem menolak (jawaban bawaan Robolectric)
    Object old = ReflectionHelpers.getStaticField(NotificationManager.class, "sService");
    // The proxy answers true only for canUseFullScreenIntent and false for any other method name.
    ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[]{INotificationManager.class},
        (p, m, a) -> m.getName().equals("canUseFullScreenIntent")));
    try {
      assertTrue(KiwNotif.canFullScreen(ctx));
    } finally {
      // Restored in finally so later tests see the default service again.
      ReflectionHelpers.setStaticField(NotificationManager.class, "sService", old);
    }
    int sdk = Build.VERSION.SDK_INT;
    // Below 34 canFullScreen is expected to return true without asking the service.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
    try {
      assertTrue(KiwNotif.canFullScreen(ctx));         // di bawah 34 tidak bertanya
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
