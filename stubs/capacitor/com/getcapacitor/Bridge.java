// Stand-in for Capacitor's Bridge (see README): it makes and loads the registered plugins and takes
// the page's calls as Capacitor's does: the plugin by its @CapacitorPlugin name, a @PluginMethod by
// its name, the options as JSON.
package com.getcapacitor;

import android.content.Context;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {

  private final Map<String, Plugin> plugins = new HashMap<>();

  Bridge(Context context, List<Class<? extends Plugin>> classes) throws ReflectiveOperationException {
    for (Class<? extends Plugin> c : classes) {
      Plugin plugin = c.getDeclaredConstructor().newInstance();
      plugin.context = context;
      plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
      plugin.load();
    }
  }

  /** What the method resolves, each time it does, goes to the page's callback. */
  public void callPluginMethod(String pluginName, String methodName, String options, Consumer<JSObject> callback)
    throws Exception {
    Plugin plugin = plugins.get(pluginName);
    Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
    if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
    // Runs on the caller's thread. Capacitor runs plugin methods on a background thread.
    method.invoke(plugin, new PluginCall(new JSObject(options), callback));
  }
}
