package app.dradelio.spirit;

import android.content.Context;

public final class Spirit {
    private Spirit() {}

    static Class<?> cls(Context c, Class<?> base) { return base; }

    public static boolean signedIn() { return false; }

    public static void useCookie(String pair) {}
}
