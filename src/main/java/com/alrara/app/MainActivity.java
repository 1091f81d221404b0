/*
 * Hosts the page with the widget plugin, passes each launch or new intent to WidgetPlugin.handle,
 * and stops AgentLinkService while the activity is started, asking for it again on stop.
 */
package com.alrara.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The page, its widget plugin, and the background link while the app is off screen.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the bridge from the plugins registered so
        // far.
        registerPlugin(WidgetPlugin.class);
        super.onCreate(savedInstanceState);
        WidgetPlugin.handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WidgetPlugin.handle(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        AgentLinkService.stop(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AgentLinkService.startIfWanted(this);
    }
}
