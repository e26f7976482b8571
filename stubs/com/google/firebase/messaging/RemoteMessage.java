// Stands in for Firebase Cloud Messaging's RemoteMessage: a received message's data.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data = new HashMap<>();

  RemoteMessage(Bundle extras) {
    if (extras == null) return;
    for (String key : extras.keySet()) {
      String value = extras.getString(key);
      // Keeps every string extra, while FCM's getData drops its reserved keys.
      if (value != null) data.put(key, value);
    }
  }

  public Map<String, String> getData() {
    return data;
  }

  /** For runs and tests: the intent FCM delivers to the receiving service for a data message. */
  public static Intent intent(Map<String, String> data) {
    Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
    for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
    return intent;
  }
}
