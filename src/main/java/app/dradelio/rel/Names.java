package app.dradelio.rel;

import android.content.Context;

final class Names {
    private Names() {}

    static void sync(Context c) {}
}
