/*
 * Runs a foreground service that holds a WebSocket to the server named in the stored session,
 * posts each incoming "notice" message as a notification, passes its title to the widget, and
 * acknowledges it. startIfWanted checks the session, the notification preference and the
 * permission before starting the service. stop sends an ACTION_STOP intent that onStartCommand
 * handles. Connection work runs on the single io thread: connect fetches a device ticket,
 * refreshing tokens on a 401, then opens the socket. When the current socket fails or closes, a
 * backoff retry is posted through the main handler. The running flag and the service's monitor
 * coordinate teardown with the hand-off of the socket between connect and the listener callbacks.
 */
package com.alrara.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The AgentSmith link: a quiet ongoing notification plus a WebSocket to the
 * account server. Each notice that arrives is posted as a notification, passed
 * to the widget and acknowledged; the socket reconnects with backoff.
 */
public class AgentLinkService extends Service {

    /**
     * onStartCommand treats this action as a request to tear down rather than connect.
     */
    static final String ACTION_STOP = "com.alrara.app.STOP_LINK";

    private static final String TAG = "AgentLink";
    private static final String CH_LINK = "agent_link";
    private static final String CH_MESSAGES = "agent_messages";
    /**
     * Id of the ongoing link notification passed to startForeground.
     */
    private static final int ONGOING_ID = 7001;
    private static final String PREFS = "CapacitorStorage"; // Capacitor Preferences
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    // Whether the link has been asked to run.
    private static volatile boolean requested = false;
    // Whether the service is actually alive, for stop().
    private static volatile boolean alive = false;

    /**
     * Used only to delay retries; each delayed task hands the work back to io.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so connect attempts and their blocking HTTP calls run one at a time and off the
     * main thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private OkHttpClient http;
    private volatile WebSocket ws;
    /**
     * True from the first start until onDestroy; connect and scheduleRetry check it so no new
     * attempt begins after teardown.
     */
    private volatile boolean running = false;
    /**
     * Backoff exponent, reset on each start and on each successful open.
     */
    private int retry = 0;

    // ---- lifecycle ----

    public static void startIfWanted(Context ctx) {
        // When not wanted, nothing starts and requested keeps its old value.
        if (!wanted(ctx)) return;
        try {
            ContextCompat.startForegroundService(ctx, new Intent(ctx, AgentLinkService.class));
            // Set only once the start call has not thrown.
            requested = true;
        } catch (Exception e) {
            // The system may refuse to start a foreground service right now.
            Log.w(TAG, "could not start: " + e);
        }
    }

    public static void stop(Context ctx) {
        // When the service was neither requested nor alive, this returns early so no service is
        // created just to be stopped.
        if (!requested && !alive) return;
        requested = false;
        try {
            // Sent with startService rather than stopService so the stop passes through
            // onStartCommand, which posts the foreground notification before stopping.
            ctx.startService(new Intent(ctx, AgentLinkService.class).setAction(ACTION_STOP));
        } catch (Exception e) {
            Log.w(TAG, "could not stop: " + e);
        }
    }

    /** Signed in, notifications not turned off, and allowed to post them. */
    private static boolean wanted(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        // No stored session means signed out.
        if (p.getString("agentsmith.session", null) == null) return false;
        try {
            String s = p.getString("agentsmith.phonePrefs", null);
            // Malformed phonePrefs JSON is ignored and treated as notifications on.
            if (s != null && "off".equals(new JSONObject(s).optString("notifications")))
                return false;
        } catch (Exception ignored) {}
        // Without the permission on Android 13+ the notifications could never show.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    // ---- Service ----

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy; stop() reads it to decide whether a stop intent is needed. The
        // client below sets a read timeout of 0, meaning none, so an idle socket waiting for
        // notices is not dropped.
        alive = true;
        // pingInterval is what reaps a silently-dead TCP connection.
        http = new OkHttpClient.Builder()
                .pingInterval(45, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .build();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel ids.
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            // Minimum importance and no badge keep the ongoing link notification quiet.
            NotificationChannel link = new NotificationChannel(CH_LINK,
                    getString(R.string.ch_link_name), NotificationManager.IMPORTANCE_MIN);
            link.setDescription(getString(R.string.ch_link_desc));
            link.setShowBadge(false);
            nm.createNotificationChannel(link);
            // High importance lets notices appear prominently, unlike the link channel.
            NotificationChannel msgs = new NotificationChannel(CH_MESSAGES,
                    getString(R.string.ch_msgs_name), NotificationManager.IMPORTANCE_HIGH);
            msgs.setDescription(getString(R.string.ch_msgs_desc));
            nm.createNotificationChannel(msgs);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Built and posted on every start command, including a stop.
        Notification n = new NotificationCompat.Builder(this, CH_LINK)
                .setSmallIcon(R.drawable.ic_stat_agent)
                .setContentTitle(getString(R.string.link_title, agentName()))
                .setContentText(getString(R.string.link_text))
                .setContentIntent(openApp(0))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        // Android 14 requires a foreground service type, so special use is passed there and 0
        // below that.
        int type = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        // Called before the stop check so that a service just launched with startForegroundService
        // still calls startForeground, even when the intent asks it to stop.
        ServiceCompat.startForeground(this, ONGOING_ID, n, type);

        // The intent is null when the system recreates a sticky service; that case is treated as a
        // normal start.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            // stopSelfResult stops only if startId is the latest start, so a start that arrives
            // after the stop keeps the service alive.
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // Repeated start commands while already running do not open a second socket.
        if (!running) {
            running = true;
            retry = 0;
            io.execute(this::connect);
        }
        // Asks the system to recreate the service after it is killed, with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        alive = false;
        running = false;
        // Drops pending retry posts so no connect is queued after teardown.
        main.removeCallbacksAndMessages(null);
        WebSocket s = ws;
        // Code 1000 is a normal close. Because ws is set to null, the listener's later onClosed
        // does not match it and no retry is scheduled.
        if (s != null) s.close(1000, "app on screen");
        ws = null;
        // Interrupts an in-flight connect; if that connect still opens a socket, its running check
        // closes it.
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Not bindable; it is only started and stopped.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    // ---- account ----

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private JSONObject session() {
        try {
            String s = prefs().getString("agentsmith.session", null);
            // Unparseable session JSON yields null, the same as being signed out.
            return s == null ? null : new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    private String agentName() {
        JSONObject s = session();
        String p = s == null ? "" : s.optString("profile", "");
        if (p.isEmpty()) return getString(R.string.agent_fallback);
        // Upper-cases only the first character, so "rex" becomes "Rex".
        return p.substring(0, 1).toUpperCase() + p.substring(1);
    }

    // ---- connection (io thread) ----

    private void connect() {
        // A retry that fires after a stop finds running false and does nothing.
        if (!running) return;
        try {
            JSONObject session = session();
            // If the user signs out while the link runs, the service stops itself with no retry.
            if (session == null) { stopSelf(); return; }
            String base = session.optString("base", "");
            String ticket = deviceTicket(session, base);
            // A null ticket means the server refused, the ticket was missing, or the refresh
            // failed; this is retried with backoff.
            if (ticket == null) { scheduleRetry(); return; }
            String wsBase = base.replaceFirst("^http", "ws");
            String url = wsBase + "/api/mobile/device?ticket="
                    + URLEncoder.encode(ticket, "UTF-8");
            // Runs asynchronously. Success or failure arrives later through Listener, which waits
            // for this lock, so it finds the new socket in ws.
            synchronized (this) {
                ws = http.newWebSocket(new Request.Builder().url(url).build(), new Listener());
                // A stop during the ticket request found no socket to close, so it closes here.
                if (!running) ws.close(1000, "app on screen");
            }
        } catch (Exception e) {
            Log.w(TAG, "connect failed: " + e);
            // Network and JSON exceptions also fall through to the backoff.
            scheduleRetry();
        }
    }

    /** Fetches a ticket for the device socket, refreshing the access token
     *  once if the server answers 401. */
    private String deviceTicket(JSONObject session, String base) throws Exception {
        // At most two attempts; the second runs only after a 401 followed by a successful refresh.
        for (int a = 0; a < 2; a++) {
            Request req = new Request.Builder()
                    .url(base + "/api/mobile/device-ticket")
                    .header("Authorization", "Bearer " + session.optString("accessToken"))
                    .post(RequestBody.create("", JSON))
                    .build();
            try (Response r = http.newCall(req).execute()) {
                // A successful reply without a "ticket" field returns null.
                if (r.isSuccessful() && r.body() != null)
                    return new JSONObject(r.body().string()).optString("ticket", null);
                // A second 401, after the tokens were refreshed, falls through to return null.
                if (r.code() == 401 && a == 0) {
                    session = refresh(session, base);
                    if (session == null) return null;
                    continue;
                }
                return null;
            }
        }
        return null;
    }

    private JSONObject refresh(JSONObject session, String base) throws Exception {
        JSONObject body = new JSONObject()
                .put("refresh_token", session.optString("refreshToken"));
        Request req = new Request.Builder()
                .url(base + "/api/mobile/refresh")
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        try (Response r = http.newCall(req).execute()) {
            if (!r.isSuccessful() || r.body() == null) return null;
            JSONObject tokens = new JSONObject(r.body().string());
            // Rebuilt from the session's text so fields such as base and profile are kept and the
            // caller's object is left unchanged.
            JSONObject next = new JSONObject(session.toString())
                    .put("accessToken", tokens.optString("access_token"))
                    .put("refreshToken", tokens.optString("refresh_token"));
            // Write it back where the page keeps the session, so both use the new tokens.
            prefs().edit().putString("agentsmith.session", next.toString()).apply();
            return next;
        }
    }

    private void scheduleRetry() {
        if (!running) return;
        // Each failure doubles the delay: 1s, 2s, 4s, 8s, 16s, 32s. From the seventh failure on,
        // 1000<<6 is 64s, which is capped to 60s.
        long delay = Math.min(60_000L, 1000L << Math.min(retry++, 6));
        // The delay runs on the main handler, then the work goes back to io so connect stays on
        // the io thread.
        main.postDelayed(() -> io.execute(this::connect), delay);
    }

    private class Listener extends WebSocketListener {
        @Override public void onOpen(WebSocket socket, Response response) {
            // A successful open resets the backoff.
            retry = 0;
            try {
                // The hello announces a background Android device able to receive notify messages;
                // the device id falls back to "android-bg".
                socket.send(new JSONObject()
                        .put("type", "hello")
                        .put("device_id", prefs().getString("agentsmith.deviceId", "android-bg"))
                        .put("platform", "android")
                        .put("background", true)
                        .put("app_version", "0.2.2")
                        .put("capabilities", new JSONArray().put("notify"))
                        .toString());
            } catch (Exception ignored) {}
        }

        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject m = new JSONObject(text);
                // Only "notice" messages are handled; every other type is ignored.
                if (!"notice".equals(m.optString("type"))) return;
                String id = m.optString("notice_id");
                showNotice(id, m.optString("title"), m.optString("body"));
                // The ack goes out only after showNotice returns. If showNotice throws, the
                // exception is logged and no ack is sent.
                socket.send(new JSONObject().put("type", "ack").put("notice_id", id).toString());
            } catch (Exception e) {
                Log.w(TAG, "bad message: " + e);
            }
        }

        // The server's close reaches onClosed only once it is answered.
        @Override public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        @Override public void onClosed(WebSocket socket, int code, String reason) {
            // Only the socket still held in ws clears it and schedules a retry. Holding the same
            // lock as connect guarantees ws has been assigned before this comparison.
            synchronized (AgentLinkService.this) { if (socket == ws) { ws = null; scheduleRetry(); } }
        }

        @Override public void onFailure(WebSocket socket, Throwable t, Response response) {
            // Same as onClosed, for network errors and rejected handshakes.
            synchronized (AgentLinkService.this) { if (socket == ws) { ws = null; scheduleRetry(); } }
        }
    }

    /** Replaces the server's English "<agent> replied" and "<agent> needs your OK"
     *  titles with localized ones. */
    private String noticeTitle(String title) {
        // An empty title falls back to the agent name.
        if (title.isEmpty()) return agentName();
        JSONObject s = session();
        String p = s == null ? "" : s.optString("profile", "");
        // Compared case-insensitively with the raw profile, so profile "rex" matches the title
        // "Rex replied".
        if (!p.isEmpty() && title.equalsIgnoreCase(p + " replied"))
            return getString(R.string.reply_title, agentName());
        if (!p.isEmpty() && title.equalsIgnoreCase(p + " needs your OK"))
            return getString(R.string.ask_title, agentName());
        return title;
    }

    private void showNotice(String noticeId, String title, String body) {
        // The widget is updated before the permission check, so it still reflects notices when
        // notifications cannot be posted.
        AgentWidget.notice(this, noticeTitle(title));
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Without permission the ack still goes out.
            return;
        }
        // Up to the first 7 hex digits are parsed, which keeps the value within an int: "a1b2c3d4"
        // uses "a1b2c3d", giving 169552957. An empty id uses the clock truncated to an int. A
        // non-hex id throws, and onMessage catches it.
        int id = (int) (noticeId.isEmpty() ? System.currentTimeMillis()
                : Long.parseLong(noticeId.substring(0, Math.min(7, noticeId.length())), 16));
        // The id also serves as the PendingIntent request code, so each notice gets its own tap
        // intent.
        Notification n = new NotificationCompat.Builder(this, CH_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_agent)
                .setContentTitle(noticeTitle(title))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(openApp(id))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        // A notice with the same id replaces the earlier notification.
        NotificationManagerCompat.from(this).notify(id, n);
    }

    private PendingIntent openApp(int requestCode) {
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new one.
        Intent i = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required from Android 12. UPDATE_CURRENT refreshes an existing intent
        // with the same request code.
        return PendingIntent.getActivity(this, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
