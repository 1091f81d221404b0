// Stand-in for Capacitor's BridgeActivity (see README): a plain Activity, no WebView, whose
// onCreate starts the Bridge with the registered plugins.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
  protected Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      bridge = new Bridge(this, initialPlugins);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public Bridge getBridge() {
    return bridge;
  }
}
