// Stand-in for Capacitor's PluginCall (see README): one call from the page, its options as JSON,
// and the way back to the page.
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {

  private final JSObject data;
  private final Consumer<JSObject> page;

  public PluginCall(JSObject data, Consumer<JSObject> page) {
    this.data = data;
    this.page = page;
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Integer getInt(String name, Integer defaultValue) {
    Object value = data.opt(name);
    return value instanceof Integer ? (Integer) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    page.accept(result);
  }
}
