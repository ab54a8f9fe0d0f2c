package app.dradelio.rel;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public class AskActivity extends Activity {
    static void open(Context c, String phone, String name, JSONObject call) {}
}
