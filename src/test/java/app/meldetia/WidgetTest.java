/*
 * Tests the rows of TodayService and the main Widget, seeded with dates relative to today in the
 * Seoul zone. Cal stands in for the calendar provider and returns one event. rows builds the
 * factory's list and reduces each row to a string. The tests cover the full order of the list with
 * its now line, the prompts shown when calendar access or login is missing, and the main widget's
 * header, counts and tap targets, including what disappears once the work pack is closed.
 */
package app.meldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /** Calendar instances for today's list: one event 00:00–00:30 in Seoul. */
    public static class Cal extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The selection is ignored. The row has seven values, so the requested projection must
         * have seven columns or MatrixCursor.addRow throws.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            long at = LocalDate.now(TodayService.SEOUL).atStartOfDay(TodayService.SEOUL).toInstant().toEpochMilli();
            MatrixCursor c = new MatrixCursor(p);
            // The event begins at midnight in Seoul and ends 1,800,000 ms (30 min) later, so it
            // shows as 00:00 with ~00:30.
            c.addRow(new Object[]{7L, "아침 회의", at, at + 1_800_000L, 0, "내 일정", 1});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static String day(int plus) { return LocalDate.now(TodayService.SEOUL).plusDays(plus).toString(); }

    /**
     * The seed gives four tasks: 1 was asked by someone else and is due tomorrow, 2 is the user's
     * own and overdue, 3 is important with a 23:59 reminder, and 4 has no date. packs is spliced
     * into the user object.
     */
    private static String seed(String packs) {
        return "{\"rpg\":{\"users\":{\"월이\":{\"token\":\"T1\",\"to_check\":3,\"days\":[[\"" + day(0) + "\",\"일\",\"a\"]],"
                + "\"tasks\":[{\"id\":\"1\",\"title\":\"보고서 검토\",\"requester\":\"룡이\",\"due\":\"" + day(1) + "\"},"
                + "{\"id\":\"2\",\"title\":\"서류\",\"requester\":\"월이\",\"due\":\"" + day(-1) + "\"},"
                + "{\"id\":\"3\",\"title\":\"운동\",\"requester\":\"월이\",\"important\":true,\"remind\":\"" + day(0) + "T23:59\"},"
                + "{\"id\":\"4\",\"title\":\"책 정리\",\"requester\":\"월이\"}]" + packs + "}}}}";
    }

    /** What each row shows: "NOW", "# head count" or the visible time, title and sub. */
    private static List<String> rows() {
        // Each row is classified as now line, heading or item. Shell.text returns null for a
        // hidden view, which is why the expected strings contain "null".
        TodayService.Factory f = new TodayService.Factory(Shell.app());
        f.onDataSetChanged();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < f.getCount(); i++) {
            View v = f.getViewAt(i).apply(Shell.app(), new FrameLayout(Shell.app()));
            if (v.findViewById(R.id.wNow).getVisibility() == View.VISIBLE) out.add("NOW");
            else if (v.findViewById(R.id.wHead).getVisibility() == View.VISIBLE)
                out.add("# " + Shell.text(v, R.id.wHeadText) + " " + Shell.text(v, R.id.wHeadCount));
            else out.add(Shell.text(v, R.id.wTime) + " " + Shell.text(v, R.id.wTitle) + " " + Shell.text(v, R.id.wSub));
        }
        return out;
    }

    @Test
    public void todayRowsShowRequestedEventsTasksNowLineAndNotes() throws Exception {
        Shell.fresh(seed(""), "T1");
        shadowOf(Shell.app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        Robolectric.setupContentProvider(Cal.class, "com.android.calendar");
        List<String> want = new ArrayList<>(List.of("# 요청받은 일 1",
                "null 보고서 검토 룡이 요청 · " + TodayService.shortDay(day(1)) + "까지",
                "지남 서류 " + TodayService.shortDay(day(-1)) + "까지",
                "00:00 아침 회의 ~00:30", "23:59 ★ 운동 🔔", "# 적어 둔 일 1", "null 책 정리 null"));
        // 현재 시간 선은 지금보다 늦은 첫 행 앞에, 23:59 에는 맨 끝 시각 행 뒤에 온다.
        want.add(java.time.LocalTime.now(TodayService.SEOUL).getHour() * 60
                + java.time.LocalTime.now(TodayService.SEOUL).getMinute() < 1439 ? 4 : 5, "NOW");
        assertEquals(want, rows());
    }

    @Test
    public void todayRowsAskForCalendarAndLogin() throws Exception {
        Shell.fresh("{}", "T1");
        // With no calendar access and no tasks there are two placeholder rows.
        assertEquals(List.of("null 눌러서 캘린더 보기를 허용해 주세요 앱을 열면 허용 창이 떠요", "null 오늘은 비어 있어요 null"), rows());
        Store.get(Shell.app()).setToken("");
        // An empty token replaces the second row with the prompt to open the app and log in.
        assertEquals("null 눌러서 앱을 열고 로그인해 주세요 null", rows().get(1));
    }

    @Test
    public void mainWidgetShowsTodoBarTodaysMarksAndOpensScreens() throws Exception {
        Store s = Shell.fresh(seed(",\"packs\":{\"work\":\"requested\"}"), "T1");
        AppWidgetManager m = AppWidgetManager.getInstance(Shell.app());
        int id = shadowOf(m).createWidget(Widget.class, R.layout.widget);
        // The list is built first so that the counts it gathers are in place when the widget draws
        // its header.
        rows();
        Daily.fetchToday(Shell.app());
        View w = shadowOf(m).getViewFor(id);
        assertEquals(TodayService.shortDay(day(0)) + " · 월이", Shell.text(w, R.id.head));
        assertTrue(Shell.text(w, R.id.sub), Shell.text(w, R.id.sub).startsWith("● 일  ○ 관계"));
        assertEquals("요청 1", Shell.text(w, R.id.tAsked));
        assertEquals("확인 3", Shell.text(w, R.id.tCheck));
        // taps and opens are parallel arrays. Only the first tap has to carry assign=true.
        int[][] taps = {{R.id.tAssign}, {R.id.tPlus}, {R.id.bFather}, {R.id.bWallet}, {R.id.bHome}};
        Class<?>[] opens = {WorkApp.Screen.class, WorkApp.Quick.class, SpiritApp.Voice.class,
                QuickActivity.class, MainActivity.class};
        for (int i = 0; i < taps.length; i++) {
            w.findViewById(taps[i][0]).performClick();
            Intent in = Shell.started();
            assertEquals(opens[i].getName(), Shell.cls(in));
            if (i == 0) assertTrue(in.getBooleanExtra("assign", false));
        }
        // 업무 자루가 닫히면 할 일 줄과 할 일 행이 빠진다.
        s.setSeenPacks("{\"work\":\"requested\"}");
        Widget.draw(Shell.app());
        assertEquals(View.GONE, shadowOf(m).getViewFor(id).findViewById(R.id.todoBar).getVisibility());
        assertFalse(rows().contains("# 요청받은 일 1"));
    }
}
