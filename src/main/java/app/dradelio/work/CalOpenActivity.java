/*
 * Receives a tap on a row of CalWidget, routed by the fill-in extras CalWidgetService puts on the
 * row. calPerm asks for the calendar permission and reloads the widget once answered. calEvent
 * opens that event in the calendar app at calBegin/calEnd. A task tap (id with open, or id with
 * title and mine) goes on to ConfirmDoneActivity, which opens the task's chat or asks before
 * marking it done, as for the task widget. Anything else opens the work screen. Every path ends
 * in finish().
 */
package app.dradelio.work;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.CalendarContract;

/* 달력 위젯 탭 받기 — 화면 없이 지나간다 */
public class CalOpenActivity extends Activity {
    private static final int REQ_CAL = 1;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Intent in = getIntent();
        if (in.getBooleanExtra("calPerm", false)) {
            // 이미 허용돼 있으면 묻지 않고 위젯만 다시 그린다
            if (checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, REQ_CAL);
                return;
            }
            CalWidget.notifyChanged(this);
        } else if (in.hasExtra("calEvent")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, in.getLongExtra("calEvent", 0)))
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, in.getLongExtra("calBegin", 0))
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, in.getLongExtra("calEnd", 0))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}   // 달력 앱이 없으면 그냥 닫는다
        } else if (in.hasExtra("id")) {
            // 할 일 — 제목(open)은 대화 열기, 체크는 완료 확인. 할 일 위젯과 같은 창이 맡는다
            startActivity(new Intent(this, Work.cls(this, ConfirmDoneActivity.class))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtras(in));
        } else {
            startActivity(new Intent(this, Work.cls(this, WorkScreen.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        // 허용하든 말든 위젯을 다시 불러 — 허용했으면 일정이 보인다
        CalWidget.notifyChanged(this);
        finish();
    }
}
