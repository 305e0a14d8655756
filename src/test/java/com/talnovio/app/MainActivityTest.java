/*
 * Robolectric tests drive MainActivity through launch, pause and resume, recreation, new intents,
 * an uncaught exception and a lost renderer. They check the wake lock, the audio mode and route,
 * the notifications, the error text stored under "rg" and the JavaScript handed to the WebView.
 * Every test shares the application's "pj" preferences and AudioManager. device() runs before each
 * test, and launch(), js(), proximity() and openSettings() each do one step the tests repeat.
 */
package com.talnovio.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The application context, so the preferences and system services below are the same objects the
   * activity sees.
   */
  final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * The preferences file where the activity stores the pending error reason under "rg".
   */
  final SharedPreferences pj = ctx.getSharedPreferences("pj", Context.MODE_PRIVATE);
  final AudioManager am = ctx.getSystemService(AudioManager.class);

  /**
   * Gives the shadow a current WebView package and reports proximity-screen-off wake locks as
   * supported, so the activity finds both at startup.
   */
  @Before public void device() {
    PackageInfo p = new PackageInfo(); p.packageName = "com.google.android.webview"; p.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(p);
    shadowOf(ctx.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
  }

  /**
   * Builds the activity from the app's launcher intent; setup() takes it through create, start and
   * resume before returning.
   */
  ActivityController<MainActivity> launch() {
    return Robolectric.buildActivity(MainActivity.class, ctx.getPackageManager().getLaunchIntentForPackage("com.talnovio.app")).setup();
  }

  /**
   * Idling for the given seconds lets delayed posts run before reading the last script. The result
   * is null when nothing was evaluated, which the recreate check relies on.
   */
  static String js(MainActivity a, int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    return shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
  }

  /** Sends PjNative.proximity the way the page does and waits for the bridge and the UI thread. */
  static void proximity(MainActivity a, boolean on) throws Exception {
    ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"PjNative\",\"methodName\":\"proximity\",\"options\":{\"on\":" + on + "}}");
    // The latch task is queued on the bridge after the posted message, so once it counts down the
    // plugin call has been dispatched.
    CountDownLatch ran = new CountDownLatch(1);
    a.getBridge().execute(ran::countDown);
    assertTrue(ran.await(10, SECONDS));
    // Runs whatever the plugin call posted to the UI thread, such as taking the wake lock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Presses the settings dialog's button and returns the screen it opened. */
  static Intent openSettings(MainActivity a) {
    // Clicking the positive button starts the settings screen, and idling delivers that start
    // before it is read.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(a).getNextStartedActivity();
  }

  @Test public void launchLoadsPageAndRegistersPjNative() {
    MainActivity a = launch().get();
    assertEquals("https://localhost", shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
    assertNotNull(a.getBridge().getPlugin("PjNative"));
  }

  @Test public void proximityFromPageLocksScreenAndRoutesBySensor() throws Exception {
    // With a maximum range of 5, the later reading of 0 counts as near.
    Sensor ps = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY); shadowOf(ps).setMaximumRange(5f);
    shadowOf(ctx.getSystemService(SensorManager.class)).addSensor(ps);
    AudioDeviceInfo ear = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
    AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
    // Both an earpiece and a speaker are offered, so the test can see the route move between them.
    shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(ear, speaker));
    // Ringtone is the mode the activity must restore when proximity goes off.
    am.setMode(AudioManager.MODE_RINGTONE);
    MainActivity a = launch().get();

    // While nothing is near, "on" takes the "pj:proximity" lock, switches to in-communication mode
    // and routes to the speaker.
    proximity(a, true);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertEquals("pj:proximity", shadowOf(lock).getTag());
    assertTrue(lock.isHeld());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    assertSame(speaker, am.getCommunicationDevice());
    // A reading of 0, below the range of 5, moves the route to the earpiece.
    shadowOf(ctx.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder(ps, new float[]{0f}).build());
    assertSame(ear, am.getCommunicationDevice());
    proximity(a, true); // a second "on" keeps the mode saved first

    // "off" releases the lock, puts back the ringtone mode saved by the first "on" and clears the
    // communication device.
    proximity(a, false);
    assertFalse(lock.isHeld());
    assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
    assertNull(am.getCommunicationDevice());
  }

  /**
   * Pause releases the held lock, and resume takes it again. The main activity is not set to show
   * over the lock screen. Destroying it drops the lock and restores the saved mode.
   */
  @Test public void lifecycleReleasesAndRetakesLock() throws Exception {
    am.setMode(AudioManager.MODE_RINGTONE);
    ActivityController<MainActivity> c = launch();
    proximity(c.get(), true);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    c.pause();
    assertFalse(lock.isHeld());
    c.resume();
    assertTrue(lock.isHeld());
    assertFalse(shadowOf(c.get()).getShowWhenLocked());
    c.pause().stop().destroy();
    assertFalse(lock.isHeld());
    assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
  }

  @Test public void callIntentOpensLinkOnceAndCancelsNotification() {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // A notification is posted under the call's id so the test can see the activity cancel it.
    nm.notify(PjCalls.nid("c7"), new Notification.Builder(ctx, PjCalls.CH).build());
    Intent call = new Intent(ctx, MainActivity.class).putExtra("pjUrl", "https://x.test/call/7").putExtra("pjCallId", "c7").putExtra("pjAnswer", "c7");
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, call).setup();
    assertNull(shadowOf(nm).getNotification(PjCalls.nid("c7")));
    // The call extras are removed once handled, so a recreate with the same intent cannot open the
    // call again.
    assertFalse(c.get().getIntent().hasExtra("pjUrl") || c.get().getIntent().hasExtra("pjAnswer"));
    // Within 9 seconds the page gets a script call ending in the quoted URL and the call id "c7".
    assertTrue(js(c.get(), 9).endsWith("(" + JSONObject.quote("https://x.test/call/7") + ",\"c7\")"));

    c.recreate(); // the same intent, its call already handled
    // After recreation no script runs, because the extras are already gone.
    assertNull(js(c.get(), 9));
    c.newIntent(new Intent().putExtra("pjUrl", "https://x.test/call/8"));
    // A new intent with only a URL gives an empty string as the call id argument.
    assertTrue(js(c.get(), 3).endsWith("(" + JSONObject.quote("https://x.test/call/8") + ",\"\")"));
  }

  @Test public void crashIsStoredAndHandedOnWithoutRewrapping() {
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    Throwable[] handedOn = new Throwable[1];
    // The recording handler is installed before launch, so the handler the activity installs
    // passes exceptions on to it.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
    try {
      ActivityController<MainActivity> c = launch();
      Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
      c.recreate();
      // Recreating the activity leaves the same default handler in place rather than wrapping it a
      // second time.
      assertSame(h, Thread.getDefaultUncaughtExceptionHandler());
      RuntimeException boom = new RuntimeException("boom");
      h.uncaughtException(Thread.currentThread(), boom);
      // The original throwable reaches the previous handler unchanged.
      assertSame(boom, handedOn[0]);
      // The stored reason reads "app crash · maker model · Android release · exception".
      assertTrue(pj.getString("rg", "").startsWith("app crash · " + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE + " · java.lang.RuntimeException: boom"));
    } finally {
      // Restores the runner's handler so later tests are unaffected.
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }

  @Test public void rendererGoneStoresReasonAndRecreates() {
    ActivityController<MainActivity> c = launch();
    MainActivity a = c.get();
    WebView dead = a.getBridge().getWebView();
    // didCrash() returning false marks the renderer as killed rather than crashed, which the
    // report labels "memory".
    RenderProcessGoneDetail oom = new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return false; }
      @Override public int rendererPriorityAtExit() { return 0; }
    };
    // The client claims the loss, detaches the dead WebView and, after idling, a new activity
    // instance replaces the old one.
    assertTrue(a.getBridge().getWebViewClient().onRenderProcessGone(dead, oom));
    assertNull(dead.getParent());
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(a, c.get());
    assertTrue(js(c.get(), 7).contains(JSONObject.quote("memory · " + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE)));
  }

  /**
   * A stored reason is removed at launch, then posted to /api/client-error with an "android: "
   * prefix within 7 seconds.
   */
  @Test public void storedReasonIsReportedOnceAfterRestart() {
    pj.edit().putString("rg", "crash · X").apply();
    MainActivity a = launch().get();
    assertNull(pj.getString("rg", null));
    String js = js(a, 7);
    assertTrue(js.contains("fetch('/api/client-error'") && js.contains("'android: '+\"crash · X\""));
  }

  @Test public void asksOnceForNotificationSettings() {
    // With notifications disabled, launch shows a dialog whose button opens the app's notification
    // settings.
    shadowOf(ctx.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    MainActivity a = launch().get();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    Intent go = openSettings(a);
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, go.getAction());
    assertEquals("com.talnovio.app", go.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    // After the first prompt, a second launch shows no dialog.
    ShadowAlertDialog.reset();
    launch();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void lowChannelImportanceOpensChannelSettings() {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // A calls channel at default importance makes the button open that channel's settings instead.
    nm.createNotificationChannel(new NotificationChannel(PjCalls.CH, "calls", NotificationManager.IMPORTANCE_DEFAULT));
    MainActivity a = launch().get();
    Intent go = openSettings(a);
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, go.getAction());
    assertEquals(PjCalls.CH, go.getStringExtra(Settings.EXTRA_CHANNEL_ID));
  }
}
