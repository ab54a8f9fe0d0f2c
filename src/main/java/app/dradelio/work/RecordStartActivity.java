package app.dradelio.work;

import android.app.Activity;

public class RecordStartActivity extends Activity {}
