package app.dradelio.work;

import android.app.Activity;

public class MeetActivity extends Activity {}
