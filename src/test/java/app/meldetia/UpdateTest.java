package app.meldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The JSON is left open so that each test can add or omit the apk field and close the braces
     * itself.
     */
    private static final String RELEASE = "{\"rpg\":{\"release\":{\"version_code\":163,\"version_name\":\"1.163\"";

    private static PackageInstaller installer() { return Shell.app().getPackageManager().getPackageInstaller(); }

    @Test
    public void noticeTapInstallsTheNewVersionThroughASession() throws Exception {
        Shell.fresh(RELEASE + ",\"apk\":\"APK\"}}}", "");
        Updater.notifyIfNew(Shell.app());
        Notification n = shadowOf(Shell.nm()).getNotification(2150);
        // This reads the intent that tapping the notice would send.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Robolectric finishes a committed session at once and hands UpdateReceiver no status
        // extra, which it reads as a failure: the notice shows the commit reached it.
        assertEquals("업데이트하지 못했어요|설치 오류 1 — 눌러서 다시 시도", Shell.until(() -> {
            String t = Shell.note(2150);
            return t.startsWith("업데이트하지") ? t : null;
        }));
        // The APK is fetched from a path that carries version code 163.
        assertTrue(Server.get().log().contains("rpg-web.example GET /app-163.apk"));
    }

    @Test
    public void installStatusReachesThePerson() throws Exception {
        Shell.fresh(RELEASE + "}}}", "");
        // With visible false, a pending-user-action status becomes a notice. With visible true,
        // the confirm intent is started directly.
        MainActivity.visible = false;
        Intent st = new Intent(Shell.app(), UpdateReceiver.class);
        // Success posts nothing under id 2150.
        send(st.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertNull(Shell.note(2150));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        send(st.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("새 버전이 있어요|눌러서 업데이트하세요", Shell.note(2150));
        MainActivity.visible = true;
        // st still carries the pending status and the confirm intent, because putExtra changed
        // that same Intent.
        send(st);
        MainActivity.visible = false;
        assertEquals(confirm.getAction(), Shell.started().getAction());
        send(st.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "충돌"));
        assertEquals("업데이트하지 못했어요|충돌 — 눌러서 다시 시도", Shell.note(2150));
        // 받을 APK 가 없으면 세션을 버리고 실패로 알린다.
        Updater.notifyIfNew(Shell.app());
        // The release seeded in this test has no apk, so install abandons its session and reports
        // a failure.
        Updater.install(Shell.app());
        assertEquals(0, installer().getMySessions().size());
        assertEquals("업데이트하지 못했어요|새 버전을 받지 못했어요 — 눌러서 다시 시도", Shell.note(2150));
    }

    /**
     * The broadcast is sent, then Shell.until with a constant true idles the main looper once so
     * that the receiver runs.
     */
    private static void send(Intent i) throws Exception {
        Shell.app().sendBroadcast(i);
        Shell.until(() -> true);
    }
}
