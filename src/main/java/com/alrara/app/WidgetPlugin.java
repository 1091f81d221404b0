package com.alrara.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AgentWidget")
public class WidgetPlugin extends Plugin {

  private static WidgetPlugin instance;
  /** The last widget action, kept until JS takes it. */
  private static String action;

  @Override
  public void load() {
    // This allows handle() to notify JS once the plugin is loaded, and before that the action is
    // only stored.
    instance = this;
  }

  /** Captures a widget tap intent — safe to call before the bridge is up. */
  static synchronized void handle(Intent intent) {
    if (intent == null) return;
    String a = intent.getStringExtra(AgentWidget.EXTRA_ACTION);
    if (a != null) {
      // Removing the extra means a redelivered or reused intent does not replay the same tap.
      intent.removeExtra(AgentWidget.EXTRA_ACTION);
      action = a;
      if (instance != null) {
        // The empty payload only signals that an action is waiting, and JS reads it through
        // takeAction. Retaining the event keeps it for a listener that registers later.
        instance.notifyListeners("widgetAction", new JSObject(), true);
      }
    }
  }

  @PluginMethod
  public void update(PluginCall call) {
    AgentWidget.save(
      getContext(),
      call.getString("name", ""),
      call.getInt("pending", 0),
      call.getString("line", "")
    );
    call.resolve();
  }

  @PluginMethod
  public void pin(PluginCall call) {
    JSObject result = new JSObject();
    AppWidgetManager mgr = AppWidgetManager.getInstance(getContext());
    // Pin requests exist from API 26 onward, and some launchers still refuse them. In both cases
    // this resolves with pinned false and reason "unsupported".
    if (Build.VERSION.SDK_INT >= 26 && mgr.isRequestPinAppWidgetSupported()) {
      ComponentName provider = new ComponentName(getContext(), AgentWidget.class);
      result.put("pinned", mgr.requestPinAppWidget(provider, null, null));
      call.resolve(result);
    } else {
      result.put("pinned", false);
      result.put("reason", "unsupported");
      call.resolve(result);
    }
  }

  /** Number of widgets currently on the home screen. */
  @PluginMethod
  public void count(PluginCall call) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(getContext());
    // Returns only instances of AgentWidget, so the count is zero when none are placed.
    int ids[] = mgr.getAppWidgetIds(new ComponentName(getContext(), AgentWidget.class));
    JSObject result = new JSObject();
    result.put("count", ids.length);
    call.resolve(result);
  }

  /** Takes and clears the last widget tap, if any. */
  @PluginMethod
  public void takeAction(PluginCall call) {
    JSObject result = new JSObject();
    // Read and cleared under handle's lock, so a tap arriving in between is not lost.
    synchronized (WidgetPlugin.class) {
      if (action != null) result.put("action", action);
      // Clearing it even when it is empty makes each tap readable at most once.
      action = null;
    }
    call.resolve(result);
  }
}
