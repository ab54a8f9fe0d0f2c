package app.dradelio.spirit;

import android.app.Activity;
import android.webkit.WebView;

public class SpiritScreen extends Activity {
    protected WebView web;

    protected void onPageReady() {}
}
