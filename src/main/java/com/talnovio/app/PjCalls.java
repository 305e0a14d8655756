/*
 * Posts an incoming-call notification and removes it again. show makes sure the ringing channel
 * exists and derives a notification id from the call id with nid. It builds four PendingIntents on
 * that id (open +0, answer +1, reject +2, full-screen +3), wakes the screen, then posts an
 * insistent notification. cancel must get the same call id to hit the same notification.
 */
package com.talnovio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.Map;

/**
 * إشعار المكالمة الواردة: قناة برنة خاصة، شاشة كاملة فوق قفل الشاشة،
 * وأزرار رد/رفض.
 */
public class PjCalls {
  static final String CH = "pj_calls_fs1";

  /**
   * The remainder lies in -99999..99999, so the result is 7000..106999; a hash of -123456 gives
   * 23456 + 7000 = 30456. A null id hashes as "null".
   */
  static int nid(String callId) {
    return Math.abs(String.valueOf(callId).hashCode() % 100000) + 7000;
  }

  static void channel(Context ctx) {
    // Channels exist only from API 26; older versions use the builder's sound and priority
    // instead.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // Creation is skipped once the channel exists, so changes to the settings below only reach new
    // installs or a new CH id.
    if (nm == null || nm.getNotificationChannel(CH) != null) return;
    NotificationChannel ch = new NotificationChannel(CH, "المكالمات", NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("مكالمات صوت وفيديو — بترن بشاشة كاملة");
    ch.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/pj_ring"),
      new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    ch.enableVibration(true);
    // Starts at once, vibrates 800 ms, pauses 600 ms, then vibrates 800 ms.
    ch.setVibrationPattern(new long[]{0, 800, 600, 800});
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(ch);
  }

  /**
   * The tap action and the answer button both target MainActivity and differ only in extras, so
   * each needs its own rc or FLAG_UPDATE_CURRENT would overwrite one with the other.
   */
  static PendingIntent open(Context ctx, Map<String, String> d, boolean auto, int rc) {
    Intent i = new Intent(ctx, MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    i.putExtra("pjUrl", d.get("url"));
    i.putExtra("pjCallId", d.get("callId"));
    // Set only for the answer button, so MainActivity can tell answering from a plain tap.
    if (auto) i.putExtra("pjAnswer", d.get("callId"));
    return PendingIntent.getActivity(ctx, rc, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static PendingIntent screen(Context ctx, Map<String, String> d, int rc) {
    Intent i = new Intent(ctx, PjCallActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
      | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    i.putExtra("pjUrl", d.get("url"));
    i.putExtra("pjCallId", d.get("callId"));
    i.putExtra("pjTitle", d.get("title"));
    i.putExtra("pjBody", d.get("body"));
    return PendingIntent.getActivity(ctx, rc, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void show(Context ctx, Map<String, String> d) {
    channel(ctx);
    String callId = d.get("callId");
    int id = nid(callId);
    Intent rej = new Intent(ctx, PjCallReceiver.class);
    rej.putExtra("callId", callId);
    PendingIntent rejectPi = PendingIntent.getBroadcast(ctx, id + 2, rej,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification n = new NotificationCompat.Builder(ctx, CH)
      .setSmallIcon(ctx.getApplicationInfo().icon)
      .setContentTitle(d.get("title"))
      .setContentText(d.get("body"))
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true).setAutoCancel(true)
      .setTimeoutAfter(60000)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/pj_ring"))
      .setContentIntent(open(ctx, d, false, id))
      .setFullScreenIntent(screen(ctx, d, id + 3), true)
      .addAction(0, "❌ رفض", rejectPi)
      .addAction(0, "📞 رد", open(ctx, d, true, id + 1))
      .build();

    wake(ctx);
    // Set after build so the ringtone repeats until the notification is cancelled.
    n.flags |= Notification.FLAG_INSISTENT; // يرن لحد ما يرد/يرفض
    // If posting is refused, no notification appears and no error reaches the caller.
    try { ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n); }
    catch (SecurityException ignored) { }
  }

  static void wake(Context ctx) {
    try {
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      // Only wakes a screen that is off; the lock releases itself after 15 seconds.
      if (pm != null && !pm.isInteractive()) {
        pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
          | PowerManager.ON_AFTER_RELEASE, "pj:call").acquire(15000);
      }
    } catch (Exception ignored) { }
  }

  static void cancel(Context ctx, String callId) {
    try { ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(nid(callId)); }
    catch (Exception ignored) { }
  }
}
