/*
 * Exercises both home-screen widgets. W.widgets() makes partial updates reach the placed widget's
 * view, and the service's factory supplies the rows that W.rows reads as visible titles. The task
 * widget test covers which tasks are listed, the header counters, the cached list during an outage
 * and the done flow through Confirm. The calendar test covers merging tasks with today's event,
 * the permission and sign-in rows, and how each row's fill-in intent is routed through CalOpen,
 * Confirm and Screen.
 */
package app.dradelio.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.view.View;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.meldetia.WorkApp;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void taskWidgetShowsRowsBadgesCacheAndChecksDone() throws Exception {
        // Only t1 and t2 are expected as rows. t3 is due far ahead, and t4 is assigned to the
        // other user and already has the status t1 reaches later.
        W.seed(W.t("t1", "보고서", "민", "영", "할 일", ""), W.t("t2", "장보기", "영", "영", "할 일", W.today()),
                W.t("t3", "먼 일", "영", "영", "할 일", "2099-01-01"), W.t("t4", "맡긴 일", "영", "민", "다 했어요", ""));
        AppWidgetManager m = W.widgets();
        int id = shadowOf(m).createWidget(WorkApp.TaskWidget.class, R.layout.work_widget);
        RemoteViewsFactory f = Robolectric.buildService(WorkApp.TaskList.class).create().get().onGetViewFactory(new Intent());
        assertEquals(List.of("보고서", "장보기"), W.rows(f, R.id.itemTitle));
        View w = shadowOf(m).getViewFor(id);
        // The header shows one request and one item to check, counted from the same seeded tasks.
        assertEquals("요청 1", W.text(w, R.id.reqCount));
        assertEquals("확인 1", W.text(w, R.id.chkCount));
        // 서버가 죽으면 마지막 목록
        W.down(true);
        assertEquals(List.of("보고서", "장보기"), W.rows(f, R.id.itemTitle));
        // While the server is down the factory still serves the last list, and the empty view
        // carries the connection message.
        assertEquals("인터넷 연결을 확인해 주세요", W.text(w, R.id.empty));
        W.down(false);
        // 체크 → 확인창 → DONE 방송 → /api/task-status
        Robolectric.buildActivity(WorkApp.Confirm.class, new Intent().putExtra("id", "t1")
                .putExtra("title", "보고서").putExtra("mine", false)).setup();
        // The negative button confirms here; the wait below expects the server status to change
        // after it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Both conditions are needed: the server has stored the new status, and the widget has no
        // done marks still waiting.
        W.waitFor(() -> "다 했어요".equals(W.task("t1").optString("status")) && TaskWidget.pendingDone.isEmpty());
        assertEquals(List.of("장보기"), W.rows(f, R.id.itemTitle));
        // With t1 done, the request counter is hidden instead of showing zero.
        assertEquals(View.GONE, w.findViewById(R.id.reqCount).getVisibility());
    }

    @Test
    public void calendarWidgetShowsTodayAndRoutesEachTap() throws Exception {
        W.seed(W.t("t1", "보고서", "민", "영", "할 일", ""), W.t("t2", "메모", "영", "영", "할 일", ""));
        W.calendar();
        // 23:00 today in Seoul, so the event always belongs to today's list.
        long at = ZonedDateTime.now(CalWidgetService.SEOUL).withHour(23).withMinute(0).toInstant().toEpochMilli();
        W.CAL.clear();
        W.CAL.add(Map.of(Instances.EVENT_ID, 7L, Instances.TITLE, "회의", Instances.BEGIN, at, Instances.END, at + 1_800_000,
                Instances.ALL_DAY, 0, Instances.CALENDAR_DISPLAY_NAME, "업무", Instances.STATUS, 1));
        AppWidgetManager m = W.widgets();
        int id = shadowOf(m).createWidget(WorkApp.CalWidget.class, R.layout.work_cal_widget);
        RemoteViewsFactory f = Robolectric.buildService(WorkApp.CalList.class).create().get().onGetViewFactory(new Intent());
        // Without calendar permission, a prompt row sits where the event would be, between the two
        // tasks.
        assertEquals(List.of("보고서", "눌러서 캘린더 보기를 허용해 주세요", "메모"), W.rows(f, R.id.calItemTitle));
        shadowOf(W.app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        assertEquals(List.of("보고서", "회의", "메모"), W.rows(f, R.id.calItemTitle));
        // An empty cookie signs out, and reloading the rows pushes the sign-in message to the
        // widget's empty view.
        Api.setCookie(W.app(), "");
        W.rows(f, R.id.calItemTitle);
        assertEquals("눌러서 앱을 열고 로그인해 주세요", W.text(shadowOf(m).getViewFor(id), R.id.calEmpty));

        // 행마다 채우는 펼침 인텐트 그대로
        Intent event = open(WorkApp.CalOpen.class, new Intent().putExtra("calEvent", 7L).putExtra("calBegin", at).putExtra("calEnd", at + 1));
        // The calendar view intent is built from event id 7.
        assertEquals("content://com.android.calendar/events/7", event.getDataString());
        assertEquals(at, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // CalOpen forwards to Confirm, and with open set Confirm starts Screen with the task id as
        // its chat extra.
        Intent chat = open(WorkApp.Confirm.class, open(WorkApp.CalOpen.class, new Intent().putExtra("id", "t1").putExtra("open", true)));
        assertEquals(WorkApp.Screen.class.getName(), chat.getComponent().getClassName());
        assertEquals("t1", chat.getStringExtra("chat"));
        // Without open, Confirm instead asks whether the task is done, building the message from
        // the title.
        open(WorkApp.Confirm.class, open(WorkApp.CalOpen.class, new Intent().putExtra("id", "t1").putExtra("title", "보고서").putExtra("mine", false)));
        assertEquals("「보고서」 다 했어요?\n맡긴 사람에게 알림이 가요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(W.app()).denyPermissions(Manifest.permission.READ_CALENDAR);
        // With permission denied, the calPerm row makes CalOpen request calendar access.
        Activity perm = Robolectric.buildActivity(WorkApp.CalOpen.class, new Intent().putExtra("calPerm", true)).setup().get();
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(perm).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Runs this screen and returns the one it starts. */
    private static Intent open(Class<? extends Activity> k, Intent in) {
        // getNextStartedActivity returns null if the screen started nothing, and callers would
        // then fail on the returned intent.
        return shadowOf(Robolectric.buildActivity(k, in).setup().get()).getNextStartedActivity();
    }
}
