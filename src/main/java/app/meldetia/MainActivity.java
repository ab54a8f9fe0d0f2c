package app.meldetia;

import android.app.Activity;

public class MainActivity extends Activity {
    static volatile boolean visible;
}
