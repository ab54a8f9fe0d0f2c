package app.dradelio.work;

import android.content.Context;

final class Meet {
    private Meet() {}

    static void scan(Context c) {}
}
