package app.dradelio.fin;

import android.app.Activity;

public class FinQuick extends Activity {}
