/*
 * Adapts a set of work-tracking components from another package to run inside this app, and keeps
 * their server session alive with this app's sign-in token. Screen, Quick and LockQuick are
 * launched through the screen, quick and lockQuick factories; the other nested classes only rename
 * their parents. SignIn is the bridge between the two: Screen calls check when its page is ready,
 * and renew throttles attempts and probes the current session. fetch then posts the token to the
 * login endpoint and hands the returned cookie to Work.
 */
package app.meldetia;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import app.dradelio.work.AlarmReceiver;
import app.dradelio.work.Api;
import app.dradelio.work.CalOpenActivity;
import app.dradelio.work.CalWidgetService;
import app.dradelio.work.ConfirmDoneActivity;
import app.dradelio.work.MeetActivity;
import app.dradelio.work.MeetReceiver;
import app.dradelio.work.PushService;
import app.dradelio.work.QuickAddActivity;
import app.dradelio.work.RecordReceiver;
import app.dradelio.work.RecordService;
import app.dradelio.work.RecordStartActivity;
import app.dradelio.work.RecordUploadJob;
import app.dradelio.work.SyncJob;
import app.dradelio.work.TaskWidgetService;
import app.dradelio.work.Work;
import app.dradelio.work.WorkScreen;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
 * Hosts the shared work components inside this app and renews the work
 * site's session from this app's sign-in token.
 */
public final class WorkApp {
    private WorkApp() {}

    /**
     * The assign extra is put only when true, so otherwise receivers see it as absent rather than
     * false. NEW_TASK lets non-activity contexts, such as WidgetAction's fallback paths or the
     * application context, start the screen.
     */
    static Intent screen(Context c, boolean assign) {
        Intent i = new Intent(c, Screen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (assign) i.putExtra("assign", true);
        return i;
    }

    static Intent quick(Context c) {
        return new Intent(c, Quick.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Quick-add sheet that can be shown over the lock screen. */
    static Intent lockQuick(Context c) {
        // Unlike quick, no NEW_TASK flag is added, so the caller needs an activity context or must
        // add the flag itself.
        return new Intent(c, LockQuick.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /** Exchanges this app's token for a work-site session cookie when the
     *  work session is missing or rejected. */
    static final class SignIn {
        /**
         * Epoch milliseconds of the last renewal attempt, shared by all renewal threads and read
         * and written only under the SignIn class lock.
         */
        private static long last;
        private SignIn() {}
        /** Renews in the background. */
        static void ensure(Context context) {
            // Only the application context reaches the thread, so it keeps no reference to a
            // calling activity.
            Context app = context.getApplicationContext();
            new Thread(() -> renew(app)).start();
        }
        /** Renews in the background and reloads the page when a new session was obtained. */
        static void check(Activity activity, WebView web) {
            // Without a WebView there is nothing to reload, so no renewal is started at all.
            if (web == null) return;
            Context app = activity.getApplicationContext();
            new Thread(() -> {
                // The reload is posted to the UI thread because WebView methods must run on the
                // thread that owns the view.
                if (renew(app)) activity.runOnUiThread(
                        () -> web.loadUrl("https://tasks.example/"));
            }).start();
        }
        private static boolean renew(Context c) {
            // Returning before the throttle leaves last untouched, so a later call that has a
            // token is not delayed by this one.
            if (Store.get(c).token().isEmpty()) return false;
            // At most one attempt every 20 seconds.
            synchronized (SignIn.class) {
                // The timestamp is taken even when the probe below then skips the fetch. For
                // example, calls at 0 s, 5 s and 19 s make one attempt, and the next attempt can
                // happen from 20 s on.
                if (System.currentTimeMillis() - last < 20_000) return false;
                last = System.currentTimeMillis();
            }
            try {
                // The existing session is kept unless it is missing or the server answers /api/me
                // with 401. A probe that throws returns false without fetching.
                if (Work.signedIn(c) && Api.get(c, "/api/me").status != 401) return false;
            } catch (Exception ignored) {
                return false;
            }
            return fetch(c);
        }
        /**
         * Returns true only when a 200 response carries a cookie starting with hs=. Any other
         * status, a missing Set-Cookie header, or an exception returns false and leaves Work's
         * session unchanged.
         */
        private static boolean fetch(Context c) {
            String token = Store.get(c).token();
            if (token.isEmpty()) return false;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection)
                        new URL("https://tasks.example/api/login?rpg=1").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10_000); conn.setReadTimeout(15_000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(new JSONObject().put("token", token).toString()
                            .getBytes(StandardCharsets.UTF_8));
                }
                if (conn.getResponseCode() != 200) return false;
                List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
                if (cookies == null) return false;
                for (String value : cookies) {
                    if (value.startsWith("hs=")) {
                        // Only the name=value part before the first semicolon is passed on, so
                        // hs=abc; Path=/; HttpOnly becomes hs=abc, and Work.refresh then runs with
                        // the new cookie.
                        Work.useCookie(c, value.split(";")[0]);
                        Work.refresh(c);
                        return true;
                    }
                }
                return false;
            } catch (Exception ignored) {
                return false;
            } finally {
                // disconnect runs on every exit path, including the early returns inside try.
                if (conn != null) conn.disconnect();
            }
        }
    }

    // Empty subclasses give the shared components names in this app's package.
    public static class Alarm extends AlarmReceiver {}
    public static class RecordAlert extends RecordReceiver {}
    public static class MeetAlert extends MeetReceiver {}
    public static class CalOpen extends CalOpenActivity {}
    public static class CalWidget extends app.dradelio.work.CalWidget {}
    public static class CalList extends CalWidgetService {}
    public static class TaskWidget extends app.dradelio.work.TaskWidget {}
    public static class TaskList extends TaskWidgetService {}
    public static class Push extends PushService {}
    public static class Record extends RecordService {}
    public static class RecordUpload extends RecordUploadJob {}
    public static class Meet extends MeetActivity {}
    public static class RecordStart extends RecordStartActivity {}
    public static class Confirm extends ConfirmDoneActivity {}
    public static class Sync extends SyncJob {}
    /**
     * After a renewal, each reload fires onPageReady again. The next check then either hits the
     * 20-second throttle or finds the new session accepted, so the reload happens once rather than
     * in a loop.
     */
    public static class Screen extends WorkScreen {
        @Override
        protected void onPageReady() { SignIn.check(this, web); }
    }
    public static class Quick extends QuickAddActivity {}
    public static class LockQuick extends QuickAddActivity {
        @Override
        protected void onCreate(Bundle b) {
            setShowWhenLocked(true);
            super.onCreate(b);
            // Runs after super.onCreate because the parent builds the view tree there; searching
            // earlier would find no button.
            hidePhoto(getWindow().getDecorView());
        }
        // While the device is locked, no other screen may be opened from here.
        private boolean locked() {
            KeyguardManager keyguard = getSystemService(KeyguardManager.class);
            return keyguard != null && keyguard.isKeyguardLocked();
        }
        @Override
        public void startActivityForResult(Intent intent, int request, Bundle options) {
            // The usual startActivity and startActivityForResult calls on Activity route through
            // this overload, so this one override blocks them while locked and shows a toast
            // instead.
            if (locked()) {
                Toast.makeText(this, "잠금을 풀고 업무 기록에서 해 주세요", Toast.LENGTH_LONG).show();
                return;
            }
            super.startActivityForResult(intent, request, options);
        }
        // Hides the "add photo" button and the view just before it.
        private static boolean hidePhoto(View view) {
            // Depth-first search for the first view whose content description equals the label.
            // String.valueOf turns a null description into the text null, so views without one
            // never match. Returning true stops the walk, so only the first match and its
            // neighbour are hidden.
            if ("사진 넣기".contentEquals(String.valueOf(view.getContentDescription()))) {
                view.setVisibility(View.GONE);
                if (view.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    int index = parent.indexOfChild(view);
                    // The index check skips the neighbour when the button is its parent's first
                    // child.
                    if (index > 0) parent.getChildAt(index - 1).setVisibility(View.GONE);
                }
                return true;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (hidePhoto(group.getChildAt(i))) return true;
                }
            }
            return false;
        }
        @Override
        protected boolean voiceOnOpen() { return true; }
    }
}
