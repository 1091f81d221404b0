/*
 * Walks the whole app through one Robolectric test and prints what each job yields instead of
 * asserting it. It covers widget update, pin, count and taps through the page's plugin calls. It
 * then covers the off-screen link against a local AccountServer, with token refresh, notices and a
 * reconnect, and the link's end when the app returns. Between steps, Host.await runs Android's
 * part until the server has seen what the step waits for.
 */
package com.alrara.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;

import com.alrara.server.AccountServer;
import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start (see README): the app run under Robolectric, and the page, launcher and server around it. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void print(String job, Object what) {
        System.out.println("job " + job + ": " + what);
    }

    private static String widget(int id) {
        return Host.shown(id, R.id.widget_name) + " | " + Host.shown(id, R.id.widget_status);
    }

    private static List<String> notifications() {
        return Host.notifications().stream().map(n -> n.extras.getCharSequence("android.title") + ": "
                + n.extras.getCharSequence("android.text")).collect(Collectors.toList());
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = Host.launch(null);
        MainActivity page = app.get();
        int id = Host.launcher().createWidget(AgentWidget.class, R.layout.agent_widget);
        Host.call(page, "update", "{\"name\":\"Smith\",\"pending\":0,\"line\":\"Ready\"}");
        print("1 update", widget(id));
        print("2 pin", Host.call(page, "pin", "{}"));
        print("3 count", Host.call(page, "count", "{}"));
        // Listens only after update, pin and count; the tap adds one event, and the second
        // takeAction shows what is left once the first has taken the action.
        List<JSObject> events = Host.listen(page, "widgetAction");
        app.newIntent(Host.tap(id, R.id.widget_ask));
        print("4 tap", events + " then takeAction " + Host.call(page, "takeAction", "{}")
                + " then " + Host.call(page, "takeAction", "{}"));
        // Calls the provider as a system redraw would, so the widget is drawn again from what the
        // earlier update saved.
        new AgentWidget().onUpdate(page, AppWidgetManager.getInstance(page), new int[] {id});
        print("5 redraw", widget(id));

        AccountServer server = new AccountServer();
        String expired = Host.signIn(server, "smith").getString("accessToken");
        // With this access token expired, the link can only get a device ticket after refreshing,
        // so its first message arriving shows the refresh worked.
        server.expire(expired);
        app.pause().stop();
        // received holds the link's hello first, then one ack per notice: 1 here, 3 after the two
        // notices, 4 after the reconnect's new hello.
        Host.await(() -> server.received.size() == 1);
        print("6 off screen", notifications());
        print("7 token refreshed", !Host.storage().getString("agentsmith.session", "").contains(expired)
                + ", server got " + server.received.get(0));
        server.notice("smith replied", "The report is ready.");
        server.notice("smith needs your OK", "Send the invoice?");
        Host.await(() -> server.received.size() == 3);
        print("8 notices", notifications() + ", widget " + widget(id) + ", server got " + server.received.subList(1, 3));
        server.drop();
        Host.await(() -> {
            // Moves the main looper's clock a second each round so the scheduled reconnect comes
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return server.received.size() == 4;
        });
        print("9 dropped, then reconnected: server got", server.received.get(3));
        app.start().resume();
        // Back on screen the link is stopped; Host.service turns null once await has destroyed the
        // service that stopped itself.
        Host.await(() -> Host.service == null && "app on screen".equals(server.closeReason));
        print("6 on screen", "link stopped, notifications " + notifications() + ", socket closed: " + server.closeReason);
        server.close();
    }
}
