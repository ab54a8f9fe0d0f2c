/*
 * Tests Daily's nightly broadcast, its periodic job and its notice checks against server data
 * reset by Shell.fresh, with a user whose token is T1. Notifications are read back by id through
 * Shell.note as title and text joined by a bar.
 */
package app.meldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyTest {
    private static String user(String extra) {
        // extra is spliced inside the user object and must close that object and the users map.
        // The tail closes rpg and the root, so user("}}") gives a user holding only the token.
        return "{\"rpg\":{\"users\":{\"월이\":{\"token\":\"T1\"" + extra + "}}";
    }

    @Test
    public void nightlyReportListsTodaysAreasOrNudges() throws Exception {
        String t = Shell.today();
        // Each day entry is date, area and text. The 2020 entry is not today, so two areas count.
        Shell.fresh(user(",\"days\":[[\"" + t + "\",\"건강\",\"걷기\"],[\"2020-01-01\",\"관계\",\"x\"],[\""
                + t + "\",\"일\",\"보고서\"]]}}"), "T1");
        Intent daily = new Intent(Daily.ACTION).setClass(Shell.app(), Daily.class);
        Shell.app().sendBroadcast(daily);
        // The areas come out in the opposite order to their day entries, both in the text and in
        // the saved widget preference.
        assertEquals("오늘 나아간 것 2칸|일 · 건강 — 눌러서 일간 보고 보기", Shell.until(() -> Shell.note(2130)));
        assertEquals("일,건강", Shell.app().getSharedPreferences("rpg-widget", 0).getString("areas", ""));
        Shell.nm().cancelAll();
        Shell.fresh(user("}}"), "T1");
        Shell.app().sendBroadcast(daily);
        // With no day entries the report becomes a nudge.
        assertEquals("오늘 나아간 것|아직 기록된 것이 없어요. 눌러서 봐요", Shell.until(() -> Shell.note(2130)));
    }

    @Test
    public void quarterHourJobRefreshesWidgetAndNotifiesOncePerChange() throws Exception {
        Shell.fresh(user(",\"owner\":true,\"days\":[[\"" + Shell.today() + "\",\"영성\",\"기도\"]]}},"
                + "\"joins\":{\"해\":\"waiting\",\"달\":\"waiting\",\"별\":\"approved\"},"
                + "\"release\":{\"version_code\":163,\"version_name\":\"1.163\",\"apk\":\"APK\"}}}"), "T1");
        runJob();
        assertEquals("영성", Shell.app().getSharedPreferences("rpg-widget", 0).getString("areas", ""));
        // Only the two waiting joins are counted; the approved one is not.
        assertEquals("새 신청 2건|눌러서 승인하거나 거절해 주세요", Shell.note(2140));
        assertEquals("새 버전이 있어요|판 1.163 — 눌러서 업데이트하세요", Shell.note(2150));
        Shell.nm().cancelAll();
        // A second run on unchanged data must post neither notice again.
        runJob();
        assertNull(Shell.note(2140));
        assertNull(Shell.note(2150));
    }

    @Test
    public void packJoinAndRefusedTokenNotices() throws Exception {
        // The seen state marks both packs as requested, so only the pack now open gives a notice.
        Store s = Shell.fresh(user(",\"packs\":{\"work\":\"open\",\"fin\":\"requested\"}}},"
                + "\"joins\":{\"해\":\"approved\",\"달\":\"rejected\"}}}"), "T1");
        s.setSeenPacks("{\"work\":\"requested\",\"fin\":\"requested\"}");
        Daily.notices(Shell.app());
        assertEquals("work 기록이 열렸어요|눌러서 마을에서 보세요", Shell.note(2141));
        s.setToken("");
        String[][] joins = {{"해", "가입이 승인됐어요"}, {"달", "가입이 승인되지 않았어요"}, {"비", "가입 신청이 승인되지 않았어요"}};
        for (String[] j : joins) {
            // The join notice is still expected after the token is cleared. The third nickname has
            // no join entry at all.
            s.setWait(j[0]);
            Daily.notices(Shell.app());
            assertTrue(Shell.note(2142), Shell.note(2142).startsWith(j[1] + "|"));
            // Each join notice clears the stored waiting nickname.
            assertEquals("", s.waitNick());
        }
        s.setToken("T-old");
        // A token the server does not know makes fetchToday return null and wipe the stored token.
        assertNull(Daily.fetchToday(Shell.app()));
        assertEquals("", s.token());
    }

    private static void runJob() throws Exception {
        Daily.Job job = Robolectric.setupService(Daily.Job.class);
        job.onStartJob(null);
        assertTrue(Shell.until(() -> shadowOf(job).getIsJobFinished()));
    }
}
