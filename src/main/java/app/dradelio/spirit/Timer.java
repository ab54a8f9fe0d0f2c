package app.dradelio.spirit;

import android.content.Context;
import android.content.SharedPreferences;

final class Timer {
    private Timer() {}

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("spirit-timer", Context.MODE_PRIVATE); }

    static void note(Context c, String key, String value) {}
}
