/*
 * Runs the Tolak and Tutup notification buttons end to end through CallActionReceiver. A second
 * JVM runs stubs/PushRejectServer.java on the port of KiwNotif.BASE_URL, and a reader thread
 * queues its output, one line per request the receiver sends. Lines are read in order, so each
 * expected report must be taken before the next one is checked.
 */
package com.norlenor.kiwchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Jobs 5 and 6: Tolak and Tutup through CallActionReceiver, with the push-reject stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallActionTest {
  /**
   * Shared by all tests of the class; started once in startStub and destroyed in stopStub.
   */
  private static Process stub;
  private static final BlockingQueue<String> stubLines = new LinkedBlockingQueue<>();
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);

  @BeforeClass
  public static void startStub() throws Exception {
    // stand-in dijalankan seperti di README, di port yang ditunjuk kiw.base_url (pom.xml)
    int port = URI.create(KiwNotif.BASE_URL).getPort();
    // Launches the source file with the java binary of the JVM running the tests; the relative
    // path is resolved from the working directory, and stderr is merged so a startup error also
    // reaches stubLines.
    stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/PushRejectServer.java", String.valueOf(port)).redirectErrorStream(true).start();
    // Copies each output line into the queue until the stream ends at process exit; a read error
    // just ends the copying.
    Thread reader = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(stub.getInputStream()))) {
        for (String l; (l = r.readLine()) != null; ) stubLines.add(l);
      } catch (Exception ignored) {}
    });
    // Daemon, so the blocked read never keeps the test JVM alive.
    reader.setDaemon(true);
    reader.start();
    // Waits for the ready line, so no reject is broadcast before the server listens.
    assertTrue(nextStubLine().startsWith("push-reject stand-in siap"));
  }

  @AfterClass
  public static void stopStub() {
    stub.destroy();
  }

  private static String nextStubLine() throws InterruptedException {
    // Returns null after 30 seconds without output, which fails the equality checks instead of
    // hanging.
    return stubLines.poll(30, TimeUnit.SECONDS);
  }

  private void broadcast(Intent i) {
    app.sendBroadcast(i);
    // The broadcast is only queued on the main looper; idling runs the receiver before the
    // assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent reject(String callId, String key) {
    return new Intent(app, CallActionReceiver.class).setAction("kiw.reject")
        .putExtra("callId", callId).putExtra("key", key);
  }

  private Notification ring() {
    return shadowOf(nm).getNotification(KiwNotif.CALL_NOTIF_ID);
  }

  @Test
  public void tolakRemovesTheRingThenReportsIt() throws Exception {
    KiwNotif.showCall(app, Map.of("callId", "c1", "key", "k1"));
    broadcast(reject("c2", "k2"));                    // panggilan lain -> dering tetap
    assertNotNull(ring());
    assertEquals("200 tolak callId=c2 key=k2", nextStubLine());

    // The line checked after the decline press must be the c1 report, which would fail if this
    // keyless reject had queued one.
    broadcast(reject("c1", null));                    // tanpa key: dering hilang, tidak lapor
    assertNull(ring());

    KiwNotif.showCall(app, Map.of("callId", "c1", "key", "k1"));
    ((PendingIntent) ring().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ring());
    assertEquals("200 tolak callId=c1 key=k1", nextStubLine());
  }

  @Test
  public void tutupEndsTheCall() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    KiwCallService.start(app, "Budi", false, true, 1L);
    // Robolectric only records the started service; it is built from that intent and given its
    // start command.
    ServiceController<KiwCallService> service = Robolectric.buildService(
        KiwCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    Notification n = shadowOf(service.get()).getLastForegroundNotification();
    // Opening the screen from the notification's content intent registers it in
    // KiwPushPlugin.screen.
    MainActivity screen = Robolectric.buildActivity(
        MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
    // show prints this for any kiw_action other than room, answer and ring.
    assertEquals("Panggilan berlangsung", MainActivityTest.shown(screen));

    n.actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    // The hangup must clear inCall, stop the service and reach clearCall, which changes the text
    // because a call was shown.
    assertFalse(KiwNotif.inCall);
    assertEquals(KiwCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals("Panggilan selesai", MainActivityTest.shown(screen));
  }
}
