/*
 * Keeps the home-screen widget's state as one JSON string in its own preferences and redraws every
 * placed widget from it. save overwrites the name, pending count and status line, while notice
 * sets the line and may raise the count; both then call refresh. views reads the state back, shows
 * the pending count when it is above zero and the line otherwise, and wires two tap targets that
 * open MainActivity with different action extras.
 */
package com.alrara.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * The glance: who your agent is, the latest notice title, and how many things
 * want your OK. Tapping opens the app or starts a new chat.
 */
public class AgentWidget extends AppWidgetProvider {

    static final String PREFS = "agentsmith.widget";
    static final String EXTRA_ACTION = "agentsmith_action";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Every widget id gets the same views, built from the stored state.
        for (int id : ids) mgr.updateAppWidget(id, views(ctx));
    }

    /** Stores the whole widget state and redraws. */
    static void save(Context ctx, String name, int pending, String line) {
        try {
            JSONObject o = new JSONObject();
            // Nulls are stored as empty strings, which views replaces with defaults.
            o.put("name", name == null ? "" : name);
            o.put("pending", pending);
            o.put("line", line == null ? "" : line);
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString("state", o.toString()).apply();
        } catch (Exception ignored) {
        }
        // Redraws even if writing the state failed.
        refresh(ctx);
    }

    /** Shows a notice title as the status line and counts requests for an OK. */
    static void notice(Context ctx, String title) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            // Missing state starts from an empty object; the stored name is left as it is.
            JSONObject o = new JSONObject(p.getString("state", "{}"));
            o.put("line", title);
            // The count only grows here; only save sets it to a new value. The title must end with
            // the English phrase or contain the other literal.
            if (title != null && (title.endsWith("needs your OK") || title.contains("需要您的同意")))
                o.put("pending", o.optInt("pending") + 1);
            p.edit().putString("state", o.toString()).apply();
        } catch (Exception ignored) {
        }
        refresh(ctx);
    }

    static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, AgentWidget.class));
        // With no widgets placed, there is nothing to draw.
        if (ids.length == 0) return;
        for (int id : ids) mgr.updateAppWidget(id, views(ctx));
    }

    private static RemoteViews views(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.agent_widget);
        String name = "";
        String line = "";
        int pending = 0;
        try {
            // Corrupt state leaves the defaults in place.
            JSONObject o = new JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("state", "{}"));
            name = o.optString("name");
            line = o.optString("line");
            pending = o.optInt("pending");
        } catch (Exception ignored) {
        }
        v.setTextViewText(R.id.widget_name,
                name.isEmpty() ? ctx.getString(R.string.app_name) : name);
        // A pending count takes priority over the line; a count of 2 shows the plural text for 2
        // instead of the latest title.
        if (pending > 0)
            v.setTextViewText(R.id.widget_status,
                    ctx.getResources().getQuantityString(R.plurals.widget_pending, pending, pending));
        else v.setTextViewText(R.id.widget_status,
                line.isEmpty() ? ctx.getString(R.string.widget_idle) : line);

        // Request codes 1 and 2 keep the two PendingIntents separate, because intents that differ
        // only in extras count as the same PendingIntent.
        v.setOnClickPendingIntent(R.id.widget_root, open(ctx, "open", 1));
        v.setOnClickPendingIntent(R.id.widget_ask, open(ctx, "new_chat", 2));
        return v;
    }

    private static PendingIntent open(Context ctx, String action, int request) {
        Intent i = new Intent(ctx, MainActivity.class)
                .putExtra(EXTRA_ACTION, action)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, request, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
