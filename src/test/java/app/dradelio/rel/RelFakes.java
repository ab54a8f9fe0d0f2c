/*
 * Stands in for the call log and contacts content providers in Robolectric tests, and adds a
 * polling wait and reflective bridge calls. install empties the two shared static tables and
 * registers this one provider class under both the call_log and com.android.contacts authorities,
 * so tests fill calls and contacts and then see what the code under test read or changed. query
 * picks its rows by authority and path. update rewrites contact names in place.
 */
package app.dradelio.rel;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Test-side call log and contacts providers, a bounded wait, and bridge calls by name. */
public class RelFakes extends ContentProvider {
    /** number, type, date, duration */
    static final List<Object[]> calls = new ArrayList<>();
    /** number → {contact id, name} */
    static final Map<String, String[]> contacts = new TreeMap<>();

    /**
     * Run before each test: the tables are static, so rows from an earlier test would otherwise
     * still be there.
     */
    static void install() {
        calls.clear();
        contacts.clear();
        Robolectric.setupContentProvider(RelFakes.class, "call_log");
        Robolectric.setupContentProvider(RelFakes.class, "com.android.contacts");
    }

    /**
     * Polls every 20 ms for up to 5000 ms, idling the main looper before each check so that posted
     * callbacks have run; throws AssertionError if the condition never holds.
     */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    /**
     * Invokes the first public method, in getMethods order, whose name and parameter count match;
     * argument types are not compared.
     */
    static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        throw new NoSuchMethodException(name);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(proj);
        if ("call_log".equals(u.getAuthority())) {
            // Keeps rows whose date (index 2) is greater than args[0] read as a long, sorted by
            // ascending date; with args[0] "100", rows dated 50 and 150 yield only 150. Columns
            // are always filled as number, type, date, duration, so proj must list four columns in
            // that order.
            calls.stream().filter(r -> (long) r[2] > Long.parseLong(args[0]))
                    .sorted((a, b) -> Long.compare((long) a[2], (long) b[2]))
                    .forEach(r -> c.addRow(new Object[]{r[0], r[1], r[2], r[3]}));
        } else if (u.getPath().startsWith("/phone_lookup/")) {
            // The lookup key is the last path segment, matched exactly against the stored number
            // strings.
            String[] k = contacts.get(u.getLastPathSegment());
            // A one-column projection gets just the name; otherwise the contact id as a long, then
            // the name.
            if (k != null) c.addRow(proj.length == 1 ? new Object[]{k[1]} : new Object[]{Long.parseLong(k[0]), k[1]});
        } else {
            // Any other contacts URI lists every stored number, in the TreeMap's sorted order.
            for (String n : contacts.keySet()) c.addRow(new Object[]{n});
        }
        return c;
    }

    /**
     * Sets the name from "data1" on every contact whose id equals args[0], whatever the URI, and
     * returns how many matched; the arrays are changed in place, so contacts.get shows the new
     * name.
     */
    @Override public int update(Uri u, ContentValues v, String sel, String[] args) {
        int n = 0;
        for (String[] k : contacts.values())
            if (k[0].equals(args[0])) { k[1] = v.getAsString("data1"); n++; }
        return n;
    }

    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
}
