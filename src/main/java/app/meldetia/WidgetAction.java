/*
 * Routes a widget tap to one of four outcomes, based on which extras the launching intent carries.
 * An event id opens that calendar event, and a task the user does not own opens the work screen. A
 * task the user owns gets a confirmation dialog whose positive button completes it over the
 * network, and anything else opens MainActivity. Every branch ends in finish(), either at once or
 * after the dialog closes or the completion call reports back, so the activity never stays on
 * screen.
 */
package app.meldetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.Toast;

import org.json.JSONObject;

/** Trampoline for widget taps: opens a calendar event, opens the work screen
 *  for someone else's task, or asks before completing one's own task. */
public class WidgetAction extends Activity {

    /**
     * Extra keys the widget puts on its tap intents. onCreate tests EXTRA_EVENT first, so an
     * intent carrying both an event and a task opens the event.
     */
    static final String EXTRA_EVENT = "event", EXTRA_BEGIN = "begin", EXTRA_END = "end";
    /**
     * EXTRA_MINE is read with a default of true, so a task tap that lacks it is treated as the
     * user's own task and gets the completion dialog.
     */
    static final String EXTRA_TASK = "task", EXTRA_TITLE = "title", EXTRA_MINE = "mine";
    static final String EXTRA_OPEN = "openApp";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent in = getIntent();
        if (in.hasExtra(EXTRA_EVENT)) {
            // Open the event in the calendar app; no event data is read here.
            try {
                // Begin and end times fall back to 0 when their extras are missing. Any launch
                // failure is swallowed so that finish() still runs.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                                in.getLongExtra(EXTRA_EVENT, 0)))
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, in.getLongExtra(EXTRA_BEGIN, 0))
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, in.getLongExtra(EXTRA_END, 0))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
            finish();
        } else if (in.hasExtra(EXTRA_TASK) && !in.getBooleanExtra(EXTRA_MINE, true)) {
            // Not the owner: don't offer completion, just open the work screen.
            try { startActivity(WorkApp.screen(this, false)); } catch (Exception ignored) {}
            finish();
        } else if (in.hasExtra(EXTRA_TASK)) {
            // Ask before completing the task.
            final String id = in.getStringExtra(EXTRA_TASK);
            // The activity stays open while the dialog shows. The negative button and a back or
            // outside cancel both finish it, while the positive button hands off to done, which
            // finishes it later from the UI thread.
            new AlertDialog.Builder(this)
                    .setTitle("완료할까요?")
                    .setMessage(in.getStringExtra(EXTRA_TITLE))
                    .setPositiveButton("완료 +EXP", (d, w) -> done(id))
                    .setNegativeButton("아니요", (d, w) -> finish())
                    .setOnCancelListener(d -> finish())
                    .show();
        } else {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
    }

    /**
     * Runs Net.rpc on a new thread so the dialog callback does not block the UI thread. The
     * success text is shown only for status 200 with ok true in the body. A parsed body without ok
     * shows the server's error string, a non-200 status shows the generic failure text, and any
     * exception, including an unparsable 200 body, shows the connectivity message.
     */
    private void done(String id) {
        // The application context is used on the thread because finish() may already have ended
        // this activity when the last steps run.
        final Context c = getApplicationContext();
        new Thread(() -> {
            String msg;
            try {
                Net.Result r = Net.rpc("rpg_task_done",
                        new JSONObject().put("p_token", Store.get(c).token()).put("p_id", id).toString());
                JSONObject o = r.status == 200 ? new JSONObject(r.body) : null;
                msg = o != null && o.optBoolean("ok") ? "퀘스트 완료 · 일 +EXP"
                        : (o != null ? o.optString("error", "완료하지 못했어요") : "완료하지 못했어요");
            } catch (Exception e) {
                msg = "인터넷을 확인해 주세요";
            }
            // A final copy, because msg is assigned on several paths and so cannot be captured by
            // the lambda.
            String out = msg;
            runOnUiThread(() -> { Toast.makeText(c, out, Toast.LENGTH_SHORT).show(); finish(); });
            // Daily.fetchToday runs on the background thread whether or not the completion
            // succeeded.
            Daily.fetchToday(c);
        }).start();
    }
}
