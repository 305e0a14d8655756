/*
 * Robolectric tests push call data through PjMessagingService and check what PjCalls posts under
 * the id for "c1". They then check the PjCallActivity screen started from its full-screen intent
 * and the reject action delivered to PjCallReceiver. push() sends the data and returns the
 * notification at that id, screen() builds the call activity, and root() reaches its layout.
 */
package com.talnovio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PjCallsTest {
  final Context ctx = RuntimeEnvironment.getApplication();
  final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
  /**
   * Notification id for call "c1", matching the callId every call() pushes.
   */
  final int id = PjCalls.nid("c1");

  /** Delivers a push message to the service the way the host does. */
  Notification push(String... kv) {
    RemoteMessage.Builder m = new RemoteMessage.Builder("x@fcm");
    // Arguments alternate key and value. An odd count would read past the end of the array and
    // throw.
    for (int i = 0; i < kv.length; i += 2) m.addData(kv[i], kv[i + 1]);
    // A fresh service handles each message, so push keeps no state between calls.
    Robolectric.buildService(PjMessagingService.class).create().get().onMessageReceived(m.build());
    return shadowOf(nm).getNotification(id);
  }

  Notification call() { return push("callId", "c1", "url", "https://x.test/c/1", "title", "Sara", "body", "Voice call"); }

  ActivityController<PjCallActivity> screen(Notification n) {
    // Starts the screen from the intent saved in the full-screen PendingIntent, the one the system
    // would launch.
    return Robolectric.buildActivity(PjCallActivity.class, shadowOf(n.fullScreenIntent).getSavedIntent()).setup();
  }

  /**
   * The tests find views by position under this root: 1 is the title, 2 the body, and 4 the button
   * row with reject at 0 and answer at 1.
   */
  static ViewGroup root(PjCallActivity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

  @Test public void callMessagePostsFullScreenNotification() {
    // Without a callId, nothing is posted.
    assertNull(push("url", "https://x.test/c/1", "title", "no call id"));
    assertEquals(0, shadowOf(nm).size());
    Notification n = call();
    assertEquals(1, shadowOf(nm).size());
    assertEquals(PjCalls.CH, n.getChannelId());
    assertNotNull(nm.getNotificationChannel(PjCalls.CH));
    assertEquals(PjCallActivity.class.getName(), shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    // The first action goes to the reject receiver, and the second answers, carrying pjAnswer and
    // pjUrl.
    assertEquals(2, n.actions.length);
    assertEquals(PjCallReceiver.class.getName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
    Intent answer = shadowOf(n.actions[1].actionIntent).getSavedIntent();
    assertEquals("c1", answer.getStringExtra("pjAnswer"));
    assertEquals("https://x.test/c/1", answer.getStringExtra("pjUrl"));
  }

  @Test public void callScreenAnswersRejectsAndTimesOut() {
    Notification n = call();
    PjCallActivity a = screen(n).get();
    // The call screen is set to show over the lock screen.
    assertTrue(shadowOf(a).getShowWhenLocked());
    assertEquals("Sara", ((TextView) root(a).getChildAt(1)).getText().toString());
    assertEquals("Voice call", ((TextView) root(a).getChildAt(2)).getText().toString());
    ((ViewGroup) root(a).getChildAt(4)).getChildAt(1).performClick();
    // Answering cancels the notification, starts MainActivity with the URL, the call id and the
    // answer extra, then finishes.
    assertNull(shadowOf(nm).getNotification(id));
    Intent main = shadowOf(a).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertEquals("https://x.test/c/1", main.getStringExtra("pjUrl"));
    assertEquals("c1", main.getStringExtra("pjCallId"));
    assertEquals("c1", main.getStringExtra("pjAnswer"));
    assertTrue(a.isFinishing());

    n = call();
    a = screen(n).get();
    ((ViewGroup) root(a).getChildAt(4)).getChildAt(0).performClick();
    assertNull(shadowOf(nm).getNotification(id));
    // Rejecting cancels the notification and finishes without starting any activity.
    assertNull(shadowOf(a).getNextStartedActivity());
    assertTrue(a.isFinishing());

    ActivityController<PjCallActivity> c = screen(call());
    // A new intent on a screen that is already open replaces the shown title.
    c.newIntent(new Intent().putExtra("pjCallId", "c2").putExtra("pjTitle", "Omar"));
    assertEquals("Omar", ((TextView) root(c.get()).getChildAt(1)).getText().toString());
    // The screen closes itself at 60 seconds: it is still open after 59 and finishing after 1
    // more.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
    assertFalse(c.get().isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(c.get().isFinishing());
  }

  @Test public void rejectActionReachesReceiverAndCancels() throws Exception {
    Notification n = call();
    // Sending the reject action and idling delivers it to the receiver, which cancels the
    // notification.
    n.actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(nm).getNotification(id));
  }
}
