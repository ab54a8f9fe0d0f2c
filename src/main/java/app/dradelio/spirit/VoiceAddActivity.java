package app.dradelio.spirit;

import android.app.Activity;

public class VoiceAddActivity extends Activity {
    protected boolean onLock() { return false; }
}
