/*
 * Receives push messages and hands a call (data with callId, url, title, body) to PjCalls.show,
 * which posts the ringing notification; other messages are left alone.
 */
package com.talnovio.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PjMessagingService extends FirebaseMessagingService {
  @Override public void onMessageReceived(RemoteMessage m) {
    if (m.getData().containsKey("callId")) PjCalls.show(this, m.getData());
  }
}
