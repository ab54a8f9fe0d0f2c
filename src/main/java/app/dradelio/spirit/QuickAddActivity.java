package app.dradelio.spirit;

import android.app.Activity;

public class QuickAddActivity extends Activity {}
