/*
 * Checks the link AgentLinkService keeps to the account server while MainActivity is off screen.
 * The tests cover when the link starts and stops, token refresh, how notices turn into
 * notifications, widget status and acks, zh titles, retry backoff and ending without a session.
 * Each test gets a fresh AccountServer and a launched activity, and stopping the activity asks for
 * the link. The server's received list holds the hello first and then one ack per notice, which
 * acks() counts on.
 */
package com.alrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.os.Looper;
import android.os.SystemClock;

import com.alrara.server.AccountServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {

    private final AccountServer server = new AccountServer();
    private final ActivityController<MainActivity> app = Host.launch(null);

    public LinkJobsTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        // Back on screen the link stops; waiting until Host has destroyed the service keeps it
        // from running on into the next test.
        app.start();
        Host.await(() -> Host.service == null);
        server.close();
    }

    /** The app leaves the screen and the link says hello. */
    private void background() throws Exception {
        app.stop();
        // The hello is the link's first message, so one received message means it has connected.
        Host.await(() -> server.received.size() == 1);
    }

    private int acks() {
        return server.received.size() - 1;
    }

    @Test
    public void linkFollowsTheScreen() throws Exception {
        Host.signIn(server, "smith");
        background();
        assertTrue(server.received.get(0).getBoolean("background"));
        assertEquals("Smith is listening", shadowOf(Host.notifications().get(0)).getContentTitle());
        app.start();
        Host.await(() -> Host.service == null && "app on screen".equals(server.closeReason));
        assertEquals(0, Host.notifications().size());
    }

    @Test
    public void linkNotWanted() throws Exception {
        // Three stops follow: with no session, with notifications off in the stored phone
        // preferences, then with the permission denied. No Host.await runs, so a start asked for
        // by any of them would still be queued at the check.
        app.stop().start();
        Host.signIn(server, "smith");
        Host.store("agentsmith.phonePrefs", "{\"notifications\":\"off\"}");
        app.stop().start();
        Host.store("agentsmith.phonePrefs", "{}");
        shadowOf(Host.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.stop();
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        JSONObject session = Host.signIn(server, "smith");
        server.expire(session.getString("accessToken"));
        // The hello can only arrive after a refresh, since the device ticket needs a live access
        // token.
        background();
        JSONObject stored = new JSONObject(Host.storage().getString("agentsmith.session", null));
        assertNotEquals(session.getString("accessToken"), stored.getString("accessToken"));
        assertNotEquals(session.getString("refreshToken"), stored.getString("refreshToken"));
        assertEquals(server.base(), stored.getString("base"));
    }

    @Test
    public void noticeIsShownCountedAndAcked() throws Exception {
        int widget = Host.launcher().createWidget(AgentWidget.class, R.layout.agent_widget);
        Host.signIn(server, "smith");
        background();
        server.notice("smith needs your OK", "Send the invoice?");
        Host.await(() -> acks() == 1);
        Notification n = Host.notifications().stream()
                .filter(x -> x.getChannelId().equals("agent_messages")).findFirst().get();
        // The title is shown with its first letter raised: "smith needs your OK" becomes "Smith
        // needs your OK".
        assertEquals("Smith needs your OK", shadowOf(n).getContentTitle());
        assertEquals("Send the invoice?", shadowOf(n).getBigText());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("1 needs your OK", Host.shown(widget, R.id.widget_status));
    }

    @Test
    public void otherTypesIgnoredAndNoPermissionStillAcks() throws Exception {
        int widget = Host.launcher().createWidget(AgentWidget.class, R.layout.agent_widget);
        Host.signIn(server, "smith");
        background();
        shadowOf(Host.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A message of another type gets no ack; the notice sent after it uses the same socket, so
        // once that notice's ack arrives the ping has been handled too.
        server.send(new JSONObject().put("type", "ping").put("title", "smith replied"));
        String id = server.notice("Weekly digest", "");
        Host.await(() -> server.received.toString().contains(id));
        assertEquals(1, acks());
        // Only the link's own notification: with the permission denied the notice posts nothing
        // yet is still acked.
        assertEquals(1, Host.notifications().size());
        assertEquals("Weekly digest", Host.shown(widget, R.id.widget_status));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseTitles() throws Exception {
        int widget = Host.launcher().createWidget(AgentWidget.class, R.layout.agent_widget);
        Host.signIn(server, "smith");
        background();
        server.notice("smith replied", "");
        server.notice("smith needs your OK", "");
        Host.await(() -> acks() == 2);
        assertTrue(Host.notifications().stream()
                .anyMatch(n -> "Smith 已回复".equals(String.valueOf(shadowOf(n).getContentTitle()))));
        assertEquals("1 项需要您的同意", Host.shown(widget, R.id.widget_status));
    }

    /** Waits for the next retry to be scheduled: its delay. */
    private static long nextRetry(ShadowLooper looper) throws Exception {
        // The retry is the first main-looper task due after now; its delay is that time minus now.
        Host.await(() -> looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        return looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void reconnectsWithBackoff() throws Exception {
        JSONObject session = Host.signIn(server, "smith");
        server.expire(session.getString("accessToken"));
        // An expired access token and an unknown refresh token make every attempt fail, so the
        // link keeps retrying.
        Host.store("agentsmith.session", session.put("refreshToken", "unknown").toString());
        app.stop();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Delays double from one second and stop at 60: after 32 the next would be 64, which is
        // capped, and it stays 60.
        for (long delay : new long[] {1, 2, 4, 8, 16, 32, 60}) {
            assertEquals(delay * 1000, nextRetry(looper));
            looper.idleFor(Duration.ofSeconds(delay));
        }
        assertEquals(60_000, nextRetry(looper));
        // A fresh sign-in stores working tokens, so the attempt after the next 60 seconds
        // connects.
        Host.signIn(server, "smith");
        looper.idleFor(Duration.ofSeconds(60));
        Host.await(() -> server.received.size() == 1);
        server.drop();
        // After a connection is made and then dropped, the wait starts over at one second.
        assertEquals(1000, nextRetry(looper));
        looper.idleFor(Duration.ofSeconds(1));
        Host.await(() -> server.received.size() == 2);
    }

    @Test
    public void stopsWithoutSession() throws Exception {
        Host.signIn(server, "smith");
        app.stop();
        // With the session gone, the service gets its start from await, finds nothing to connect
        // with, and stops itself.
        Host.storage().edit().clear().commit();
        Host.await(() -> Host.service != null);
        Host.await(() -> Host.service == null);
    }
}
