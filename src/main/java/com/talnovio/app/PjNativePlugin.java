/*
 * Capacitor plugin PjNative lets the page turn the proximity sensor on or off through
 * MainActivity.
 */
package com.talnovio.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PjNative")
public class PjNativePlugin extends Plugin {
  /** الصفحة تطلب تشغيل/إيقاف حساس القرب. */
  @PluginMethod
  public void proximity(PluginCall call) {
    // A missing or null "on" counts as off.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    if (getActivity() instanceof MainActivity) {
      ((MainActivity) getActivity()).proximityFromPage(on);
    }
    call.resolve();
  }
}
