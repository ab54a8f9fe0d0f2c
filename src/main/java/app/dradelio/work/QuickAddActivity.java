package app.dradelio.work;

import android.app.Activity;

public class QuickAddActivity extends Activity {
    protected boolean voiceOnOpen() { return false; }
}
