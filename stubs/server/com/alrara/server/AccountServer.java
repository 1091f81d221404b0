// Stand-in for the account server (see README), on MockWebServer at 127.0.0.1: it signs accounts
// in, hands out device tickets, refreshes tokens and keeps the device WebSocket.
package com.alrara.server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public class AccountServer extends Dispatcher {

    private final MockWebServer server = new MockWebServer();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    /** Each refresh token with the access token handed out beside it. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();
    /** What the devices sent: hellos and acks. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public volatile String closeReason;
    private volatile WebSocket device;

    public AccountServer() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** A new pair of tokens: {"access_token", "refresh_token"}. */
    public JSONObject signIn() throws Exception {
        String access = token(), refresh = token();
        accessTokens.add(access);
        refreshTokens.put(refresh, access);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh);
    }

    public void expire(String accessToken) {
        accessTokens.remove(accessToken);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            switch (request.getRequestUrl().encodedPath()) {
                case "/api/mobile/device-ticket":
                    String auth = String.valueOf(request.getHeader("Authorization"));
                    if (!accessTokens.contains(auth.replaceFirst("^Bearer ", ""))) break;
                    String ticket = token();
                    tickets.add(ticket);
                    return json(new JSONObject().put("ticket", ticket));
                case "/api/mobile/refresh":
                    String refresh = new JSONObject(request.getBody().readUtf8()).optString("refresh_token");
                    String access = refreshTokens.remove(refresh);
                    if (access == null) break;
                    accessTokens.remove(access);
                    return json(signIn());
                case "/api/mobile/device":
                    if (!tickets.remove(String.valueOf(request.getRequestUrl().queryParameter("ticket")))) break;
                    return new MockResponse().withWebSocketUpgrade(new Device());
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400);
        }
        return new MockResponse().setResponseCode(401);
    }

    /** Sends a notice to the connected device: its id. */
    public String notice(String title, String body) throws Exception {
        String id = token();
        send(new JSONObject().put("type", "notice").put("notice_id", id).put("title", title).put("body", body));
        return id;
    }

    public void send(JSONObject message) {
        device.send(message.toString());
    }

    /** Closes the device's socket from the server's side. */
    public void drop() {
        device.close(1001, "going away");
    }

    public void close() throws IOException {
        server.shutdown();
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private class Device extends WebSocketListener {
        @Override public void onOpen(WebSocket socket, Response response) {
            device = socket;
        }

        @Override public void onMessage(WebSocket socket, String text) {
            try {
                received.add(new JSONObject(text));
            } catch (Exception ignored) {
            }
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            closeReason = reason;
            socket.close(code, null);
        }
    }
}
