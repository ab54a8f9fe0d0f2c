/*
 * Test helpers for the work module: seeds the stand-in with two users (영 = hs=s1, 민 = hs=s2),
 * signs in, waits for background threads, reads widget rows and notifications, and serves
 * calendar rows through a fake calendar provider.
 */
package app.dradelio.work;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import standin.Server;

public final class W {
    private W() {}

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    public static String today() { return LocalDate.now(CalWidgetService.SEOUL).toString(); }

    /** A task row as the server keeps it. */
    public static String t(String id, String title, String requester, String assignee, String status, String due) {
        return String.format("{\"id\":\"%s\",\"title\":\"%s\",\"requester\":\"%s\",\"assignee\":\"%s\",\"status\":\"%s\",\"due\":\"%s\"}",
                id, title, requester, assignee, status, due);
    }

    /** Seeds the work data with these tasks and signs in as 영. */
    public static void seed(String... tasks) {
        Server.get().seed("{\"work\":{\"sessions\":{\"s1\":\"영\",\"s2\":\"민\"},\"logins\":{\"rpg-1\":\"영\"},\"tasks\":["
                + String.join(",", tasks) + "]}}");
        Api.setCookie(app(), "hs=s1");
    }

    public static JSONObject work() { return Server.get().data("work"); }

    public static JSONObject task(String id) {
        JSONArray a = work().optJSONArray("tasks");
        for (int i = 0; i < a.length(); i++) if (id.equals(a.optJSONObject(i).optString("id"))) return a.optJSONObject(i);
        return null;
    }

    public static void down(boolean down) throws Exception { work().put("down", down); }

    /** Polls for up to 5 s, running the main looper in between. */
    public static void waitFor(BooleanSupplier ok) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        fail("timed out");
    }

    public static String text(View v, int id) { return String.valueOf(((TextView) v.findViewById(id)).getText()); }

    /** Reloads the factory and reads one text of every row, as the row shows it. */
    public static List<String> rows(RemoteViewsFactory f, int id) {
        f.onDataSetChanged();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < f.getCount(); i++) {
            View row = f.getViewAt(i).apply(app(), new FrameLayout(app()));
            boolean shown = true;
            for (View v = row.findViewById(id); v != row; v = (View) v.getParent()) shown &= v.getVisibility() == View.VISIBLE;
            if (shown) out.add(text(row, id));
        }
        return out;
    }

    public static List<Notification> notes() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The notification whose title holds the given text, or null. */
    public static Notification note(String title) {
        for (Notification n : notes())
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(title)) return n;
        return null;
    }

    /** Placed widgets get partial updates too (Robolectric's manager drops them). */
    public static AppWidgetManager widgets() throws Exception {
        AppWidgetManager m = AppWidgetManager.getInstance(app());
        Class<?> svc = Class.forName("com.android.internal.appwidget.IAppWidgetService");
        ReflectionHelpers.setField(m, "mService", Proxy.newProxyInstance(svc.getClassLoader(), new Class<?>[]{svc}, (o, fn, a) -> {
            if (fn.getName().equals("partiallyUpdateAppWidgetIds"))
                for (int id : (int[]) a[1]) ((RemoteViews) a[2]).reapply(app(), shadowOf(m).getViewFor(id));
            return fn.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
        return m;
    }

    /** The first alarm whose intent's data or receiver class holds this text, or null. */
    public static ScheduledAlarm alarm(String part) {
        for (ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (i != null && (i.getData() + i.getComponent().getClassName()).contains(part)) return a;
        }
        return null;
    }

    /** The first view of this type (and text, if given) under v. */
    public static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(String.valueOf(((TextView) v).getText())))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type, text);
                if (f != null) return f;
            }
        return null;
    }

    /** Calendar rows served to any query: each a map from column name to value. */
    public static final List<Map<String, Object>> CAL = new ArrayList<>();

    public static void calendar() { Robolectric.setupContentProvider(Cal.class, "com.android.calendar"); }

    public static final class Cal extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(proj);
            for (Map<String, Object> r : CAL) {
                Object[] row = new Object[proj.length];
                for (int i = 0; i < proj.length; i++) row[i] = r.get(proj[i]);
                c.addRow(row);
            }
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
