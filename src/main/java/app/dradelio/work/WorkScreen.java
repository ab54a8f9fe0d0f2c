package app.dradelio.work;

import android.app.Activity;
import android.webkit.WebView;

public class WorkScreen extends Activity {
    protected WebView web;

    protected void onPageReady() {}
}
