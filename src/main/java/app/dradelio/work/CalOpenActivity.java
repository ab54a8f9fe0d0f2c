package app.dradelio.work;

import android.app.Activity;

public class CalOpenActivity extends Activity {}
