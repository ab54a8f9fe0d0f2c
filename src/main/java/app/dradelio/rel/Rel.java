package app.dradelio.rel;

import android.content.Context;

public final class Rel {
    private Rel() {}

    public static void start(Context c) {}

    public static boolean signedIn(Context c) { return !Store.get(c).token().isEmpty(); }

    public static void useToken(Context c, String token) { Store.get(c).setToken(token); }

    static boolean quiet(Context c) { return false; }

    static Class<?> cls(Context c, Class<?> base) { return base; }

    static String version(Context c) { return ""; }
}
