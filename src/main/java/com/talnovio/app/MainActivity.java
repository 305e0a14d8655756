/*
 * Hosts the Capacitor web page and adds native call support around it. onCreate installs a
 * process-wide crash handler and a renderer-gone listener, and both store a one-line reason under
 * "rg" in the "pj" prefs; on the next start, reportRendererGone posts that reason to the page's
 * server and clears it. Call intents, whether from a cold start or onNewIntent, go through
 * handleCall, which injects JavaScript into the WebView to open the call URL and pass on any
 * answer. While the page flags a call, proximityFromPage drives setProx (screen-off wake lock) and
 * setEar (audio mode plus earpiece/speaker routing), and the lifecycle methods release or restore
 * both.
 */
package com.talnovio.app;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    // مفتاح ميزة المكالمات (مقفول)
    static final boolean CALLS = false;

    /**
     * Written by proximityFromPage and read in onResume, so the screen lock can be taken again
     * after the activity comes back; onPause releases the lock but leaves this flag set.
     */
    private volatile boolean proxOn = false; // الصفحة طالبة حجب الشاشة بحساس القرب
    /**
     * Created once, not reference-counted, and reused across calls; it stays null when the device
     * doesn't support the wake lock level.
     */
    private PowerManager.WakeLock prox;
    /**
     * Non-null only while a proximity listener is registered; setEar(false) unregisters it and
     * nulls it.
     */
    private SensorEventListener earL;
    /**
     * Audio mode saved before switching to MODE_IN_COMMUNICATION; -1 means there is nothing to
     * restore.
     */
    private int earModeWas = -1;
    /**
     * Last near/far state that was routed; it is null until the first sensor reading, so that
     * reading always routes.
     */
    private Boolean earNear = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // "crash log" محلي: أي خطأ قاتل في العملية — نسجّله في الـ prefs عشان الصفحة
        // تقرأه بعد الفتح التاني وتبلّغ السيرفر + تعرّف العميل ليه الصفحة اتقفلت.
        Thread.UncaughtExceptionHandler prevEH = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is process-wide and onCreate runs again after recreate(), so this
        // check keeps PjCrash from wrapping itself; the previous handler is kept so the crash
        // still reaches it.
        if (!(prevEH instanceof PjCrash)) Thread.setDefaultUncaughtExceptionHandler(new PjCrash(this, prevEH));
        // الجسر JS↔أندرويد بتاعنا — لازم قبل super.onCreate ما يبني الـ bridge
        registerPlugin(PjNativePlugin.class);
        super.onCreate(savedInstanceState);
        try {
            if (getBridge() != null)
                getBridge().addWebViewListener(new com.getcapacitor.WebViewListener() {
                    @Override
                    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                        // رندرر الويب اتقفل (كراش عادي أو ضغط ذاكرة) — بدل ما الأبلكيشن "يتقفل لوحده"،
                        // نسجّل السبب (يتقرا بعد الفتح التاني ويتبلّغ للسيرفر) ونرجّع الأكتفيتي تبني الويفيو من تاني.
                        boolean oom = Build.VERSION.SDK_INT >= 26 && detail != null && !detail.didCrash();
                        getSharedPreferences("pj", MODE_PRIVATE).edit()
                            .putString("rg", (oom ? "memory" : "crash") + " · " + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE).apply();
                        // The dead WebView is detached and destroyed before recreate() builds a
                        // new one; failures here are swallowed so recreate still runs.
                        try { ((android.view.ViewGroup) view.getParent()).removeView(view); view.destroy(); } catch (Exception ignored) {}
                        recreate();
                        return true; // اتعالج — يفضل الأبلكيشن مفتوح
                    }
                });
        } catch (Exception ignored) {}
        // Runs on every onCreate, including the one after recreate(), which is how the reason
        // saved just above reaches the server.
        reportRendererGone(); // هل الفتح ده بعد إن الرندرر اتقفل (لوحده)؟ بلّغ السيرفر
        // المكالمة ممكن تكون هي اللي فتحت الأكتفيتي — نتعامل معاها هنا.
        handleCall(getIntent(), true);
        askFullScreen();
    }

    /**
     * The flag is stored at once, while the wake lock and audio changes are posted to the UI
     * thread.
     */
    void proximityFromPage(boolean active) { proxOn = active; runOnUiThread(() -> { setProx(active); setEar(active); }); }

    // يوجّه الصوت لسماعة الأذن ويفعّل حساس القرب وقت المكالمة، أو يرجّع كل حاجة زي ما كانت.
    private void setEar(boolean on) {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (am == null) return;
            if (on) {
                // Without this guard a second call would overwrite earModeWas with
                // MODE_IN_COMMUNICATION and lose the mode to restore; earModeWas also covers a
                // device with no proximity sensor, where earL stays null.
                if (earL != null || earModeWas >= 0) return; // شغال بالفعل
                earModeWas = am.getMode();
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // Starts on the loudspeaker; the proximity listener moves audio to the earpiece
                // once the phone is held near the ear.
                route(am, false);
                final Sensor ps = sm != null ? sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
                // With no proximity sensor nothing is registered, and audio stays on the speaker
                // set just above.
                if (ps != null) {
                    earL = new SensorEventListener() {
                        @Override public void onSensorChanged(SensorEvent e) {
                            // قريب ⇒ سماعة الأذن، بعيد ⇒ مكبّر الصوت
                            boolean near = e.values[0] < Math.min(5f, ps.getMaximumRange());
                            // Near means a reading below min(5, sensor max range): a sensor with
                            // max range 1 reports 0 (near) or 1 (far), while one with range 8
                            // counts 3 as near. A repeated reading with the same state returns
                            // here, so route runs only on changes.
                            if (earNear != null && earNear == near) return; earNear = near;
                            route(am, near);
                        }
                        @Override public void onAccuracyChanged(Sensor s, int a) {}
                    };
                    sm.registerListener(earL, ps, SensorManager.SENSOR_DELAY_NORMAL);
                }
            } else {
                if (earL != null && sm != null) sm.unregisterListener(earL);
                // Clearing earNear lets the next call route on its first reading.
                earL = null; earNear = null;
                // API 31+ routes through setCommunicationDevice, so that choice is cleared here;
                // older versions route with the speakerphone flag instead.
                if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice(); else am.setSpeakerphoneOn(false);
                // Restores the mode saved when ear mode started, then resets the sentinel so a
                // second off call skips this.
                if (earModeWas >= 0) { am.setMode(earModeWas); earModeWas = -1; }
            }
        } catch (Exception ignored) {}
    }

    // هل فيه سماعة/هيدسيت وصّالة؟ (مع الهيدسيت يسيب المسار للنظام فوراً)
    private boolean headset(AudioManager am) {
        try {
            // Any wired, USB, Bluetooth SCO/A2DP or (API 31+) BLE headset output counts; on an
            // exception the answer is false, so route falls back to the built-in devices.
            AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo d : outs) {
                int tp = d.getType();
                if (tp == AudioDeviceInfo.TYPE_WIRED_HEADSET || tp == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || tp == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || tp == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || tp == AudioDeviceInfo.TYPE_USB_HEADSET
                    || (Build.VERSION.SDK_INT >= 31 && tp == AudioDeviceInfo.TYPE_BLE_HEADSET)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    // يوجّه صوت المكالمة: سماعة الأذن أو مكبّر الصوت، إلا لو فيه سماعة/هيدسيت.
    private void route(AudioManager am, boolean toEar) {
        try {
            if (headset(am)) return; // هيدسيت/بلوتوث — النظام بيتحكم في المسار
            // On API 31+ the wanted built-in device is picked from the communication devices; if
            // none matches, for example toEar on a device with no earpiece listed, the loop ends
            // and the speakerphone flag is used instead.
            if (Build.VERSION.SDK_INT >= 31) {
                int want = toEar ? AudioDeviceInfo.TYPE_BUILTIN_EARPIECE : AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    if (d.getType() == want) { am.setCommunicationDevice(d); return; }
                }
            }
            am.setSpeakerphoneOn(!toEar);
        } catch (Exception ignored) {}
    }

    // نطفي الشاشة بحساس القرب وقت المكالمة عشان الخد ما يلمسش الشاشة.
    private void setProx(boolean on) {
        try {
            if (on) {
                if (prox == null) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    // The proximity level is checked for support first; without support prox
                    // stays null and the screen simply isn't blanked.
                    if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
                    prox = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "pj:proximity");
                    // Not reference-counted, so one release undoes any number of acquires.
                    prox.setReferenceCounted(false);
                }
                // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms; the isHeld check keeps a held
                // lock from being acquired again.
                if (!prox.isHeld()) prox.acquire(4L * 60 * 60 * 1000); // سقف 4 ساعات أمان
            } else {
                if (prox != null && prox.isHeld()) prox.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            }
        } catch (Exception ignored) {}
    }
    /**
     * proxOn is left set here, so onResume takes the lock back.
     */
    @Override public void onPause() { super.onPause(); setProx(false); } // الأكتفيتي تختفي ⇒ افلت القفل
    @Override public void onDestroy() { setProx(false); setEar(false); super.onDestroy(); } // اقفل التطبيق وانت في مكالمة ⇒ ارجّع مسار الصوت
    @Override
    public void onResume() {
        super.onResume();
        if (proxOn) setProx(true); // لو اختفت واترجعت نرجّع حجب الشاشة
        // الأكتفيتي الرئيسية ما تظهرش فوق شاشة القفل ولا تنوّر الشاشة
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        }
    }

    // الأكتفيتي فاتحة من قبل ⇒ نتعامل مع المكالمة الجديدة.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so a later recreate() sees this intent with its
        // consumed extras already removed.
        setIntent(intent);
        handleCall(intent, false);
    }

    // يفتح لينك المكالمة في الصفحة، ولو فيه pjAnswer يبلّغ الصفحة بالرد.
    // cold = أول فتح للأبلكيشن ⇒ الـWebView لسه بيحمّل، فبنأخّر المحاولات ونزوّدها.
    private void handleCall(Intent intent, boolean cold) {
        // Only intents carrying pjUrl are call intents; anything else, including a relaunch after
        // the extras were removed, returns here.
        if (intent == null || !intent.hasExtra("pjUrl")) return;
        String url = intent.getStringExtra("pjUrl");
        String ans = intent.getStringExtra("pjAnswer");
        String cid = intent.getStringExtra("pjCallId");
        intent.removeExtra("pjUrl"); // كل أكشن يحصل لمرة واحدة بس
        intent.removeExtra("pjAnswer");
        // The call id goes to PjCalls.cancel even when the bridge or WebView is missing and
        // nothing gets injected.
        PjCalls.cancel(this, cid);
        if (getBridge() == null || url == null) return;
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        // __pjDone في الصفحة بيمنع تكرار نفس الرد؛ pjOpenUrl بيتستنى لحد 40 محاولة.
        String code = "(function(u,a){ if(window.__pjDone===u+a) return; window.__pjDone=u+a; if(a){ window.__pjAnswer=a; try{localStorage.setItem('pjAnswer',JSON.stringify({id:a,t:Date.now()}))}catch(e){} if(window.PJCALL&&PJCALL.answer) try{PJCALL.answer(a)}catch(e){} } (function t(n){ if(window.pjOpenUrl) return pjOpenUrl(u); if(n<40) return setTimeout(function(){t(n+1)},250); })(0); })("
                + JSONObject.quote(url) + "," + (ans == null ? "\"\"" : JSONObject.quote(ans)) + ")";
        // محاولات متكررة لحد ما الـWebView يجهز
        int[] delays = cold ? new int[]{1500, 4000, 8000} : new int[]{200, 2500};
        // JSONObject.quote turns url and answer into JavaScript string literals, and a missing
        // answer is passed as "" so the answer branch is skipped. Cold starts post the script at
        // 1.5, 4 and 8 s, warm ones at 0.2 and 2.5 s. Because __pjDone holds url+answer, only the
        // first run that reaches the page acts, and its own pjOpenUrl retry every 250 ms covers
        // about 10 s more.
        for (int d : delays) wv.postDelayed(() -> wv.evaluateJavascript(code, null), d);
    }

    // لو الرندرر أو التطبيق اتقفل قبل كده: نبلّغ السيرفر وننبّه العميل يجرّب تاني.
    private void reportRendererGone() {
        android.content.SharedPreferences sp = getSharedPreferences("pj", MODE_PRIVATE);
        String rg = sp.getString("rg", null);
        // Nothing is stored after a normal run, so most starts return here.
        if (rg == null || getBridge() == null) return;
        // The reason is removed before the report is sent, so each stored crash is reported at
        // most once, even if the page never loads.
        sp.edit().remove("rg").apply();
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        String js = "try{fetch('/api/client-error',{method:'POST',headers:{'content-type':'application/json'},body:JSON.stringify({app:'android',msg:'android: '+" + JSONObject.quote(rg) + "+' · '+location.pathname+location.hash})})}catch(e){};try{setTimeout(function(){ if(window.toast) toast('⚠️ الصفحة اتقفلت لوحدها وفتحناها تاني — جرّب تاني'); },2500)}catch(e){}";
        // The 6 s delay gives the page time to load; the script posts the reason plus the current
        // path and hash to /api/client-error, and 2.5 s later shows a toast if the page defines
        // one.
        wv.postDelayed(() -> wv.evaluateJavascript(js, null), 6000);
    }

    // ديالوج يطلب تفعيل إعدادات الإشعارات عشان المكالمات تظهر على الشاشة.
    private void askFullScreen() {
        try {
            android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
            if (nm == null) return;
            String why = null; Intent go = null;
            PjCalls.channel(this); // نضمن إن قناة المكالمات موجودة
            if (!nm.areNotificationsEnabled()) {
                // الإشعارات نفسها مقفولة للتطبيق
                why = "الإشعارات مقفولة للتطبيق ده — مفيش مكالمات هتوصلك خالص. فعّل الإشعارات في الصفحة اللي هتفتح."; go = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else if (android.os.Build.VERSION.SDK_INT >= 26) {
                // قناة المكالمات أهميتها أقل من عالية ⇒ المكالمة مش بتظهر على الشاشة
                android.app.NotificationChannel ch = nm.getNotificationChannel(PjCalls.CH);
                if (ch != null && ch.getImportance() < android.app.NotificationManager.IMPORTANCE_HIGH) {
                    why = "إشعار «المكالمات» متقلّل في الموبايل — المكالمة بتهز بس من غير ما تظهر. في الصفحة اللي هتفتح خلّيه «عاجل / يظهر على الشاشة» وشغّل الصوت."; go = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName()).putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, PjCalls.CH);
                }
            }
            // إذن الإشعارات بملء الشاشة مقفول
            if (why == null && android.os.Build.VERSION.SDK_INT >= 34 && !nm.canUseFullScreenIntent()) {
                why = "عشان المكالمة تنوّر الشاشة وتظهر بشاشة كاملة زي الواتساب والموبايل مقفول، فعّل «السماح بالإشعارات بملء الشاشة» للتطبيق ده في الصفحة اللي هتفتح."; go = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getPackageName()));
            }
            if (why == null) return;
            // نسأل مرة كل 20 ساعة بالكتير عشان ما نزعجش.
            android.content.SharedPreferences sp = getSharedPreferences("pj", MODE_PRIVATE);
            long askedAt = sp.getLong("askedFsAt", 0L);
            if (System.currentTimeMillis() - askedAt < 20L * 60 * 60 * 1000) return;
            sp.edit().putLong("askedFsAt", System.currentTimeMillis()).apply();
            Intent fgo = go;
            new android.app.AlertDialog.Builder(this)
                .setTitle("📞 المكالمات مش هتظهر على الشاشة")
                .setMessage(why)
                .setPositiveButton("افتح الإعدادات", (d, w) -> { try { startActivity(fgo); } catch (Exception e) { try { startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {} } })
                .setNegativeButton("بعدين", null)
                .show();
        } catch (Exception ignored) {}
    }

    // يسجّل أي كراش قاتل في العملية في prefs، وبعدها يعدّي الكراش للهاندلر الأصلي.
    static final class PjCrash implements Thread.UncaughtExceptionHandler {
        /**
         * Keeps the application context rather than the activity that installed the handler.
         */
        final Context app; final Thread.UncaughtExceptionHandler prev;
        PjCrash(Context c, Thread.UncaughtExceptionHandler p) { this.app = c.getApplicationContext(); this.prev = p; }
        @Override public void uncaughtException(Thread t, Throwable e) {
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                e.printStackTrace(new java.io.PrintWriter(sw));
                String st = sw.toString();
                // commit writes synchronously because the process goes down once the previous
                // handler runs. The stack trace is cut to 900 characters and flattened to one
                // line, and reportRendererGone reads the entry on the next start.
                app.getSharedPreferences("pj", MODE_PRIVATE).edit()
                    .putString("rg", "app crash · " + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE + " · " + st.substring(0, Math.min(st.length(), 900)).replace('\n', ' '))
                    .commit();
            } catch (Throwable ignored) {}
            // Handing the crash on keeps the normal crash behaviour; with no previous handler,
            // only the prefs entry is written.
            if (prev != null) prev.uncaughtException(t, e);
        }
    }
}
