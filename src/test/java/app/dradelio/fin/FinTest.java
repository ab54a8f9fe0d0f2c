/*
 * Robolectric tests for the money-notice pipeline. Notifications go straight into the FinNotice
 * listener service; FinParse turns them into entries; FinPending stores them; each stored entry
 * gets a follow-up notification and raises the FinWidget count. JUnit builds a new test object for
 * each test method, so every test gets its own service from the field. Tests check three things:
 * the stored pending list, what the notification manager's shadow holds, and the text the widget
 * renders. Other tests cover the parser alone, the rebind request after a package replace, and the
 * FinNoticeSetup dialog.
 */
package app.dradelio.fin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;

@RunWith(RobolectricTestRunner.class)
public class FinTest {
    final Application c = RuntimeEnvironment.getApplication();
    /**
     * setupService runs the service's creation lifecycle, so posts below reach a service that has
     * already gone through onCreate.
     */
    final FinNotice svc = Robolectric.setupService(FinNotice.class);
    final NotificationManager nm = c.getSystemService(NotificationManager.class);

    /**
     * Builds a bare notification with only a title and text and wraps it as a
     * StatusBarNotification from pkg posted at time t. It then calls onNotificationPosted
     * directly, so no system listener binding is needed. The duplicate window in
     * dropsRepeatsAdsCancelsOwnAndOtherApps is measured on t.
     */
    void post(String pkg, String title, String body, long t) {
        Notification n = new Notification.Builder(c, "x").setContentTitle(title).setContentText(body).build();
        svc.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 1, 1, n, Process.myUserHandle(), null, t));
    }

    /**
     * Reads the finCount text from the view Robolectric inflated for that widget id, so it shows
     * what the provider last pushed.
     */
    String widgetText(int id) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(c)).getViewFor(id).findViewById(R.id.finCount)).getText().toString();
    }

    /**
     * A deposit notice becomes one pending entry. The amount loses its commas, giving 50000. One
     * notification with a formatted title is posted. The already placed widget moves from its
     * empty text to a count of 1 without any manual update call.
     */
    @Test public void bankNoticeBecomesPendingNotificationAndWidgetRefresh() throws Exception {
        int w = shadowOf(AppWidgetManager.getInstance(c)).createWidget(FinWidget.class, R.layout.fin_widget);
        assertEquals("기다리는 기록 없음", widgetText(w));
        post("com.kbstar.kbbank", "KB국민은행", "입금 50,000원 홍길동", 1_000_000);
        // listJson returns a JSON array string; index 0 is the only entry this test has stored.
        JSONObject p = new JSONArray(FinPending.listJson(c)).getJSONObject(0);
        assertEquals("수입 50000 홍길동", p.getString("kind") + " " + p.getLong("amount") + " " + p.getString("name"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("50,000원 수입 · 홍길동", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("기록할까요? 1건", widgetText(w));
    }

    /**
     * Only the first of these six posts survives. The second has the same amount 110 000 ms later,
     * inside the two-minute window. The rest are dropped too: the ad-marked title, the card
     * cancellation, the app's own package and an unrelated game package. That leaves one entry and
     * one notification.
     */
    @Test public void dropsRepeatsAdsCancelsOwnAndOtherApps() {
        post("com.kbstar.kbbank", "KB", "출금 10,000원", 1_000_000);
        post("com.kbstar.kbbank", "KB", "출금 10,000원", 1_110_000);     // 2분 안 같은 금액
        post("com.kbstar.kbbank", "(광고) KB", "결제 7,000원", 1_200_000);
        post("com.shinhancard", "신한카드", "승인 취소 8,000원", 1_200_000);
        post("app.meldetia", "기록", "입금 9,000원", 1_200_000);
        post("com.example.game", "보상", "입금 6,000원", 1_200_000);
        assertEquals(1, FinPending.count(c));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // 121 000 ms after the first post is past 120 000, so the same amount counts as a new
        // entry.
        post("com.kbstar.kbbank", "KB", "출금 10,000원", 1_000_000 + 121_000); // 첫 건에서 2분 넘음
        assertEquals(2, FinPending.count(c));
    }

    /**
     * Each row gives title, body and the expected "kind amount name". The 만 unit multiplies by 10
     * 000: "3만 5,000원" is 30 000 + 5 000 = 35000. A missing name leaves a trailing space. In the
     * 잔액 row the balance figure is ignored and the 출금 amount is taken.
     */
    @Test public void parsesDepositsPaymentsTransfersBalancesAndManWon() {
        String[][] cases = {
                {"KB국민은행", "입금 50,000원 홍길동", "수입 50000 홍길동"},
                {"신한카드 승인", "12,500원 일시불 동네빵집", "지출 12500 동네빵집"},
                {"토스", "김철수님이 10,000원을 보냈어요", "수입 10000 김철수"},
                {"우리은행", "이체 20,000원 이영희", "지출 20000 이영희"},
                {"농협", "잔액 120,000원 출금 5,000원", "지출 5000 "},
                {"하나카드", "3만 5,000원 결제 편의점", "지출 35000 편의점"},
                {"카카오뱅크", "3만원 입금", "수입 30000 "},
        };
        for (String[] k : cases) {
            FinParse.Hit h = FinParse.parse(k[0], k[1]);
            // Passing the body as the assertion message makes a failing row name itself.
            assertEquals(k[1], k[2], h.kind + " " + h.amount + " " + h.name);
        }
        // A zero amount and an amount with no direction word both give null rather than an entry.
        assertNull(FinParse.parse("은행", "0원 안내"));
        assertNull(FinParse.parse("은행", "12,000원 안내"));   // 방향 모름
        // For a messaging app, fromMoneyApp decides by sender: a number-style sender passes and a
        // contact name does not.
        assertTrue(FinParse.fromMoneyApp("com.google.android.apps.messaging", "1588-0000"));
        assertFalse(FinParse.fromMoneyApp("com.google.android.apps.messaging", "엄마"));
    }

    /**
     * With two entries pending, sending actions[1] of a posted notification removes that one entry
     * and its notification. The other entry remains, and the widget drops to 1. idle delivers the
     * queued intent before the checks.
     */
    @Test public void skipActionRemovesEntryAndNotification() throws Exception {
        int w = shadowOf(AppWidgetManager.getInstance(c)).createWidget(FinWidget.class, R.layout.fin_widget);
        post("com.kbstar.kbbank", "KB", "출금 4,000원 분식", 1_000_000);
        post("com.kbstar.kbbank", "KB", "출금 6,000원 카페", 1_000_500);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> left = shadowOf(nm).getAllNotifications();
        assertEquals(1, left.size());
        assertNotEquals(n.extras.getString(Notification.EXTRA_TITLE), left.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, FinPending.count(c));
        assertEquals("기록할까요? 1건", widgetText(w));
    }

    /**
     * A rebind is requested only when this listener component is listed in
     * enabled_notification_listeners; the first broadcast, sent without it, must leave the count
     * unchanged.
     */
    @Test public void packageReplacedAsksRebindOnlyWithAccess() {
        int before = ShadowNotificationListenerService.getRebindRequestCount();
        c.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(c.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, ShadowNotificationListenerService.getRebindRequestCount());
        // The setting holds flattened package/class component names; this one names the app's own
        // listener.
        Settings.Secure.putString(c.getContentResolver(), "enabled_notification_listeners",
                "app.meldetia/app.dradelio.fin.FinNotice");
        c.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(c.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    /**
     * The widget is created after both posts, so its count comes from stored state at build time.
     * A tap opens QuickActivity with "pending" set to the oldest entry's time, 1 000 000 rather
     * than 1 000 500.
     */
    @Test public void widgetShowsCountAndOpensOldestEntry() {
        post("com.kbstar.kbbank", "KB", "출금 4,000원", 1_000_000);
        post("com.kbstar.kbbank", "KB", "출금 6,000원", 1_000_500);
        int w = shadowOf(AppWidgetManager.getInstance(c)).createWidget(FinWidget.class, R.layout.fin_widget);
        assertEquals("기록할까요? 2건", widgetText(w));
        shadowOf(AppWidgetManager.getInstance(c)).getViewFor(w).findViewById(R.id.finRoot).performClick();
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals("app.meldetia.QuickActivity", i.getComponent().getClassName());
        assertEquals(1_000_000L, i.getLongExtra("pending", 0));
    }

    /**
     * Two launcher apps are registered, and the listener is enabled under a different package. The
     * first row therefore reports access as on in another record app. The game app is left out, so
     * the list has three rows, and row 2 is the bank app. Tapping it opens that app's notification
     * settings.
     */
    @Test public void setupListsStateAndMoneyApps() {
        for (String[] a : new String[][]{{"com.kbstar.kbbank", "KB스타뱅킹"}, {"com.example.game", "게임"}}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = a[0];
            ri.activityInfo.name = a[0] + ".Main";
            ri.nonLocalizedLabel = a[1];
            shadowOf(c.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
        Settings.Secure.putString(c.getContentResolver(), "enabled_notification_listeners",
                "app.todohub/app.dradelio.fin.FinNotice");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FinNoticeSetup.show(a);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(d).getView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("✅ ① 알림 읽기: 다른 기록 앱에서 켜짐", list.getAdapter().getItem(0));
        assertEquals("      KB스타뱅킹  ›", list.getAdapter().getItem(2));
        list.performItemClick(null, 2, 2);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("com.kbstar.kbbank", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
