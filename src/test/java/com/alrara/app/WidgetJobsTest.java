/*
 * Checks the widget plugin and the home-screen widget from the page's side. The tests cover
 * updates reaching every placed widget, status text and defaults, pin and count answers, and taps
 * arriving as widgetAction events with their takeAction results. They also cover a system redraw
 * from saved state. Each test launches its own MainActivity and uses Host as launcher and page.
 */
package com.alrara.app;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    private final MainActivity page = Host.launch(null).get();

    private String status(int widget) {
        return Host.shown(widget, R.id.widget_status);
    }

    @Test
    public void updateShowsOnEveryPlacedWidget() throws Exception {
        int[] ids = Host.launcher().createWidgets(AgentWidget.class, R.layout.agent_widget, 2);
        Host.call(page, "update", "{\"name\":\"Smith\",\"pending\":0,\"line\":\"Done\"}");
        for (int id : ids) {
            assertEquals("Smith", Host.shown(id, R.id.widget_name));
            assertEquals("Done", status(id));
        }
    }

    @Test
    public void statusRules() throws Exception {
        int id = Host.launcher().createWidget(AgentWidget.class, R.layout.agent_widget);
        Host.call(page, "update", "{\"pending\":2,\"line\":\"Done\"}");
        // With no name the default AgentSmith shows, and a pending count of 2 is shown in place of
        // the line.
        assertEquals("AgentSmith", Host.shown(id, R.id.widget_name));
        assertEquals("2 need your OK", status(id));
        // The earlier pending count does not carry over: an update with no pending and no line
        // gives "All quiet", so each update replaces the state.
        Host.call(page, "update", "{\"name\":\"\"}");
        assertEquals("All quiet", status(id));
    }

    @Test
    public void pin() throws Exception {
        // Robolectric's launcher reports pinning unsupported until told otherwise, and the answer
        // carries the reason.
        assertEquals("{\"pinned\":false,\"reason\":\"unsupported\"}", Host.call(page, "pin", "{}").toString());
        Host.launcher().setRequestPinAppWidgetSupported(true);
        assertEquals("{\"pinned\":true}", Host.call(page, "pin", "{}").toString());
    }

    @Test
    public void count() throws Exception {
        assertEquals(0, Host.call(page, "count", "{}").getInt("count"));
        Host.launcher().createWidgets(AgentWidget.class, R.layout.agent_widget, 2);
        assertEquals(2, Host.call(page, "count", "{}").getInt("count"));
    }

    @Test
    public void tapsReachThePage() throws Exception {
        int id = Host.launcher().createWidget(AgentWidget.class, R.layout.agent_widget);
        Host.call(page, "update", "{}");
        // The tap's event is raised during onCreate, before any listener exists, yet reaches the
        // listener added next, so it was kept until then.
        ActivityController<MainActivity> app = Host.launch(Host.tap(id, R.id.widget_root));
        List<JSObject> events = Host.listen(app.get(), "widgetAction");
        assertEquals(1, events.size());
        assertEquals("open", Host.call(app.get(), "takeAction", "{}").getString("action"));
        // A tap while the activity runs arrives through onNewIntent and reaches the existing
        // listener at once.
        app.newIntent(Host.tap(id, R.id.widget_ask));
        assertEquals(2, events.size());
        assertEquals("new_chat", Host.call(app.get(), "takeAction", "{}").getString("action"));
        // Once its action has been taken, takeAction gives an empty object, so each action is
        // handed out once.
        assertEquals("{}", Host.call(app.get(), "takeAction", "{}").toString());
    }

    @Test
    public void systemRedrawUsesSavedState() throws Exception {
        // The update comes before any widget is placed, so only saved state can reach the widget
        // later.
        Host.call(page, "update", "{\"line\":\"Saved\"}");
        int id = Host.launcher().createWidget(AgentWidget.class, R.layout.agent_widget);
        page.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(page, AgentWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Delivers the broadcast to the provider.
        Shadows.shadowOf(page.getMainLooper()).idle();
        assertEquals("Saved", status(id));
    }
}
