// Stand-in for Capacitor's Plugin (see README): the bridge hands it its context, and its events
// reach the page's listeners.
package com.getcapacitor;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

  Context context;
  private final Map<String, List<PluginCall>> listeners = new HashMap<>();
  private final Map<String, List<JSObject>> retained = new HashMap<>();

  public void load() {}

  public Context getContext() {
    return context;
  }

  /** With no listener yet, a retained event waits for the first one. */
  protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
    List<PluginCall> calls = listeners.get(eventName);
    if (calls != null) for (PluginCall call : calls) call.resolve(data);
    else if (retainUntilConsumed) retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
  }

  /** The page's addListener(eventName): each event resolves this call again. */
  @PluginMethod
  public void addListener(PluginCall call) {
    String eventName = call.getString("eventName", "");
    listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
    List<JSObject> waiting = retained.remove(eventName);
    if (waiting != null) for (JSObject data : waiting) call.resolve(data);
  }
}
