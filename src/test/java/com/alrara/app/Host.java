/*
 * Plays Android, the launcher and the page around the app under Robolectric. It launches
 * MainActivity, calls the AgentWidget plugin through the bridge, reads placed widgets and posted
 * notifications from shadows, and writes the page's stored session. Robolectric only records the
 * service starts the app asks for; await turns them into one ServiceController held in the static
 * service field, which tests read to tell whether the link is running.
 */
package com.alrara.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.alrara.server.AccountServer;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The parts that Android, the launcher and the page play around the app, under Robolectric. */
final class Host {

    /**
     * Null while no link service runs; only await sets and clears it, so tests that start the link
     * wait for it to be null again before ending.
     */
    static ServiceController<AgentLinkService> service;
    /**
     * Grows with every start handed over, so each onStartCommand gets a new start id.
     */
    private static int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The page's call to the AgentWidget plugin: what it resolved. */
    static JSObject call(MainActivity page, String method, String options) throws Exception {
        JSObject[] got = new JSObject[1];
        // The callback keeps the last value resolved during the call; a method that has not
        // resolved by the time it returns gives null.
        page.getBridge().callPluginMethod("AgentWidget", method, options, r -> got[0] = r);
        return got[0];
    }

    /** The page's listener: every event it gets. */
    static List<JSObject> listen(MainActivity page, String event) throws Exception {
        List<JSObject> got = new ArrayList<>();
        // The listener's call stays registered, so the returned list keeps growing as events come,
        // beginning with any event retained before.
        page.getBridge().callPluginMethod("AgentWidget", "addListener", "{\"eventName\":\"" + event + "\"}", got::add);
        return got;
    }

    static ShadowAppWidgetManager launcher() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    static String shown(int widget, int view) {
        return ((TextView) launcher().getViewFor(widget).findViewById(view)).getText().toString();
    }

    /** A tap on a placed widget: the activity intent it sends. */
    static Intent tap(int widget, int view) {
        launcher().getViewFor(widget).findViewById(view).performClick();
        // The click fires the view's pending intent, which Robolectric records; this takes it off
        // the queue, or gives null if the tap started no activity.
        return shadowOf(app()).getNextStartedActivity();
    }

    static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** What the page stores after signing in, with notifications allowed. */
    static JSONObject signIn(AccountServer server, String profile) throws Exception {
        JSONObject tokens = server.signIn();
        JSONObject session = new JSONObject().put("base", server.base()).put("profile", profile)
                .put("accessToken", tokens.getString("access_token"))
                .put("refreshToken", tokens.getString("refresh_token"));
        store("agentsmith.session", session.toString());
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return session;
    }

    /** The page's Capacitor Preferences. */
    static SharedPreferences storage() {
        return app().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    static void store(String key, String value) {
        storage().edit().putString(key, value).commit();
    }

    /** Android's part: runs the main looper and the requested service starts until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of at least 10 ms each, so about ten seconds before timing out; the
        // sleeps give the server's and socket's threads time to run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A service that called stopSelf is destroyed and dropped before new starts are read,
            // so a later start builds a fresh one.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            Intent start;
            while ((start = shadowOf(app()).getNextStartedService()) != null) {
                // Only the first start creates the service; later starts go to onStartCommand of
                // the running one, as on Android.
                if (service == null) service = Robolectric.buildService(AgentLinkService.class, start).create();
                service.withIntent(start).startCommand(0, ++startId);
            }
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
