/*
 * Shows an incoming call over the lock screen, turning the screen on and keeping it on. It reads
 * callId, url, title and body from the intent and builds the whole layout in code; onNewIntent
 * rereads the extras and rebuilds for a newer call. Reject hands the call id to PjCalls.cancel and
 * closes. Answer does the same, then reopens MainActivity with pjUrl, pjCallId and pjAnswer so its
 * handleCall opens the call page. If nobody answers, the screen finishes itself after 60 s.
 */
package com.talnovio.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// شاشة المكالمة فوق شاشة القفل: رد أو رفض، وبتقفل لوحدها بعد دقيقة.
public class PjCallActivity extends Activity {
  private String callId; private String url; private String title; private String body;
  private final Handler h = new Handler(Looper.getMainLooper());
  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    // API 27+ has activity methods for this; older versions use the window flags.
    if (android.os.Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true); setTurnScreenOn(true);
    } else {
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    read(getIntent());
    build();
    // لو محدش رد، الشاشة تقفل بعد دقيقة
    h.postDelayed(this::finish, 60_000);
  }
  @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); read(i); build(); h.removeCallbacksAndMessages(null); h.postDelayed(this::finish, 60_000); }

  private void read(Intent i) { callId = i.getStringExtra("pjCallId"); url = i.getStringExtra("pjUrl"); title = i.getStringExtra("pjTitle"); body = i.getStringExtra("pjBody"); }

  /**
   * Converts dp to pixels: at density 2.75, dp(72) = 198 px.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  private Button btn(String t, int bg) {
    Button b = new Button(this); b.setText(t); b.setTextColor(0xFFFFFFFF); b.setTextSize(20); b.setAllCaps(false); b.setTypeface(Typeface.DEFAULT_BOLD);
    GradientDrawable gd = new GradientDrawable(); gd.setColor(bg); gd.setCornerRadius(dp(40)); b.setBackground(gd);
    // Width 0 with weight 1 makes the two buttons share the row equally.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(72), 1f); lp.setMargins(dp(12), 0, dp(12), 0); b.setLayoutParams(lp);
    return b;
  }

  private void build() {
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setBackgroundColor(0xFF0F3D33); root.setPadding(dp(24), dp(90), dp(24), dp(60));
    TextView ico = new TextView(this); ico.setText("📞"); ico.setTextSize(64); ico.setGravity(Gravity.CENTER);
    TextView t = new TextView(this); t.setText(title != null ? title : "مكالمة"); t.setTextColor(0xFFFFFFFF); t.setTextSize(26); t.setTypeface(Typeface.DEFAULT_BOLD); t.setGravity(Gravity.CENTER); t.setPadding(0, dp(24), 0, dp(8));
    TextView b = new TextView(this); b.setText(body != null ? body : ""); b.setTextColor(0xFFCDE3DC); b.setTextSize(17); b.setGravity(Gravity.CENTER);
    // The weighted spacer takes the leftover height and pushes the button row to the bottom.
    View sp = new View(this); sp.setLayoutParams(new LinearLayout.LayoutParams(1, 0, 1f));
    LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
    Button rej = btn("❌ رفض", 0xFFD64545); Button ans = btn("📞 رد", 0xFF1F9D55);
    row.addView(rej); row.addView(ans);
    root.addView(ico); root.addView(t); root.addView(b); root.addView(sp); root.addView(row);
    setContentView(root);
    rej.setOnClickListener(v -> { PjCalls.cancel(this, callId); finish(); });
    ans.setOnClickListener(v -> {
      PjCalls.cancel(this, callId);
      Intent g = new Intent(this, MainActivity.class);
      // SINGLE_TOP with CLEAR_TOP lets a running MainActivity take the call through onNewIntent
      // instead of starting another copy.
      g.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // pjAnswer carries the call id, which MainActivity passes to the page as the answered call.
      g.putExtra("pjUrl", url); g.putExtra("pjCallId", callId); g.putExtra("pjAnswer", callId);
      KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      // On API 26+ keyguard dismissal is requested first, since MainActivity turns off showing
      // over the lock screen.
      if (km != null && km.isKeyguardLocked() && android.os.Build.VERSION.SDK_INT >= 26) km.requestDismissKeyguard(this, null);
      startActivity(g); finish();
    });
  }

  /**
   * Removes the pending 60 s finish so it can't run after the activity is destroyed.
   */
  @Override protected void onDestroy() { h.removeCallbacksAndMessages(null); super.onDestroy(); }
}
