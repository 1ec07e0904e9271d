/*
 * Dispatches incoming FCM data messages to KiwNotif by their "type" field. "call" posts the
 * ringing notification, "call_end" cancels it, and "note" posts a message notification. Call and
 * note display is skipped while the app is in the foreground, and new tokens are saved to the
 * shared preferences.
 */
package com.norlenor.kiwchat;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Menerima push FCM dan menanganinya langsung di native:
 * panggilan masuk, akhir panggilan, dan notifikasi pesan.
 */
public class KiwMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(@NonNull RemoteMessage m) {
    Map<String, String> data = new HashMap<>(m.getData());

    // String.valueOf turns a missing type into "null", which matches no case, so absent or unknown
    // types are ignored.
    switch (String.valueOf(data.get("type"))) {
      case "call":
        if (KiwNotif.foreground) return;    // app di depan -> tidak ditampilkan
        KiwNotif.showCall(this, data);
        break;
      case "call_end": {
        KiwNotif.cancelCall(this, data.get("callId"));
        break;
      }
      case "note":
        // The ring is cancelled before the foreground check, so a note carrying endCall stops the
        // ringing even while the app is open.
        if (data.get("endCall") != null) {
          KiwNotif.cancelCall(this, data.get("endCall"));
        }
        if (KiwNotif.foreground) return;
        KiwNotif.showNote(this, data);
        break;
    }
  }

  @Override
  public void onNewToken(@NonNull String token) {
    KiwNotif.prefs(this).edit()
        .putString("token", token)
        .apply();
  }
}
