package app.meldetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;

import standin.Server;

/** Shared test steps: fresh stores, seeded stand-in data, bounded waits. */
final class Shell {
    private Shell() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Seeds the stand-in and gives Store (a process-wide singleton) this test's application. */
    static Store fresh(String seed, String token) throws Exception {
        Server.get().seed(seed);
        java.lang.reflect.Field f = Store.class.getDeclaredField("one");
        f.setAccessible(true);
        f.set(null, null);
        Store s = Store.get(app());
        s.setToken(token);
        return s;
    }

    /** Polls (idling the main looper) until the value is non-null and not false; at most 5 s. */
    static <T> T until(Supplier<T> s) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = s.get();
            if ((v != null && !Boolean.FALSE.equals(v)) || System.currentTimeMillis() > end) return v;
            Thread.sleep(20);
        }
    }

    static NotificationManager nm() { return app().getSystemService(NotificationManager.class); }

    /** "title|text" of notification id, or null. */
    static String note(int id) {
        Notification n = shadowOf(nm()).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static Intent started() { return shadowOf(app()).getNextStartedActivity(); }

    static String cls(Intent i) { return i == null || i.getComponent() == null ? null : i.getComponent().getClassName(); }

    static String text(View root, int id) {
        TextView t = root.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    static String today() { return java.time.LocalDate.now(TodayService.SEOUL).toString(); }
}
