/*
 * Passes the broadcast's callId extra to PjCalls.cancel; a missing extra is passed as null.
 */
package com.talnovio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// يلغي المكالمة بالـcallId اللي جاي في الـbroadcast
public class PjCallReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent i) { PjCalls.cancel(c, i.getStringExtra("callId")); }
}
