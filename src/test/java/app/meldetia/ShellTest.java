/*
 * Drives MainActivity under Robolectric through the JavaScript object it registers as "Native",
 * calling that bridge as the page would. Each test first resets Store with Shell.fresh, then
 * builds the activity and reads the bridge from the shadow WebView. The tests check the effects of
 * each call: activities started, jobs and alarms scheduled, permission lists and the settings they
 * open, Health Connect sessions, the shared diagnostic report, logout cleanup, and the one-time
 * copy of the page token. Shell.started pops the next started intent, so some tests call it once
 * just to drain intents left by setup.
 */
package app.meldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.Settings;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.ExerciseSessionRecord;

import java.time.Instant;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.dradelio.health.HcReader;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Takes the bridge from the activity's web field, as it was registered under the name
     * "Native".
     */
    private static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Native");
    }

    @Test
    public void mainScreenStartsWorkAndBridgeReachesModules() throws Exception {
        Store s = Shell.fresh("{}", "");
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ac.get();
        // Setup must load the home URL, mark the activity visible, schedule job 31, set at least
        // one alarm and ask first for calendar access.
        assertEquals("https://rpg-web.example/", shadowOf(a.web).getLastLoadedUrl());
        assertTrue(MainActivity.visible);
        assertNotNull(shadowOf(Shell.app().getSystemService(JobScheduler.class)).getPendingJob(31));
        assertFalse(shadowOf(Shell.app().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals(Manifest.permission.READ_CALENDAR,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        MainActivity.Bridge b = bridge(a);
        b.setToken("T1");
        b.setWait("새싹");
        b.setSummary("{\"packs\":{\"work\":\"requested\"}}");
        assertEquals("T1", b.token());
        assertEquals("새싹", s.waitNick());
        // A pack marked "requested" in the summary does not count as open for the widget.
        assertFalse(Widget.packOpen(a, "work"));
        // work(true) opens WorkApp.Screen and passes assign=true along with it.
        b.work(true);
        Intent i = Shell.started();
        assertEquals(WorkApp.Screen.class.getName(), Shell.cls(i));
        assertTrue(i.getBooleanExtra("assign", false));
        b.quick();
        assertEquals(WorkApp.Quick.class.getName(), Shell.cls(Shell.started()));
        b.voice();
        assertEquals(SpiritApp.Voice.class.getName(), Shell.cls(Shell.started()));
        b.spirit("명상");
        assertEquals("명상", Shell.started().getStringExtra("tab"));
        b.rel();
        assertEquals(RelApp.Screen.class.getName(), Shell.cls(Shell.started()));
        // Once the keyguard is locked, quick and voice switch to their lock-screen activities.
        shadowOf(a.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        b.quick();
        assertEquals(WorkApp.LockQuick.class.getName(), Shell.cls(Shell.started()));
        b.voice();
        assertEquals(SpiritApp.LockVoice.class.getName(), Shell.cls(Shell.started()));
        assertEquals("[]", b.finPending());
        b.finSetup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Pausing the activity clears the static visible flag.
        ac.pause();
        assertFalse(MainActivity.visible);
    }

    @Test
    public void permissionListFollowsPacksAndEachOpensItsSettings() throws Exception {
        Shell.fresh("{}", "");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge b = bridge(a);
        // Calendar access is granted so that the calendar entry in the work list reads as on.
        shadowOf(Shell.app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The list depends on the pack label. The relationship list has seven ids in a fixed
        // order, and in the work list calendar is the third entry.
        JSONArray rel = new JSONArray(b.perms("관계")), work = new JSONArray(b.perms("업무"));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < rel.length(); i++) ids.append(rel.getJSONObject(i).getString("id")).append(' ');
        assertEquals("notify battery mic phone calllog contacts overlay ", ids.toString());
        assertEquals("calendar", work.getJSONObject(2).getString("id"));
        assertTrue(work.getJSONObject(2).getBoolean("on"));
        // Ignoring restricted-settings access leaves the accessibility-based sleepLock off and
        // adds a "restricted" entry at index 4.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode("android:access_restricted_settings",
                android.os.Process.myUid(), a.getPackageName(), AppOpsManager.MODE_IGNORED);
        JSONArray health = new JSONArray(b.perms("건강"));
        assertEquals("sleepLock", health.getJSONObject(3).getString("id"));
        assertFalse(health.getJSONObject(3).getBoolean("on"));
        assertEquals("restricted", health.getJSONObject(4).getString("id"));
        // The setting holds component names such as package/.LockService. Once LockService is
        // listed, sleepLock reads as on and the restricted entry is gone, leaving four entries.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                a.getPackageName() + "/.LockService");
        health = new JSONArray(b.perms("건강"));
        assertTrue(health.getJSONObject(3).getBoolean("on"));
        assertEquals(4, health.length());
        // This drains earlier intents so that each round of the loop reads only the intent that
        // openPerm started.
        Shell.started();
        String[][] want = {{"notify", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
                {"battery", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
                {"overlay", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
                {"finNotice", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS},
                {"sleepLock", Settings.ACTION_ACCESSIBILITY_SETTINGS},
                {"mic", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}};
        // Each id must start its own settings action, with mic going to the app details page, and
        // show the Perms.hint text for that id as a toast.
        for (String[] w : want) {
            b.openPerm(w[0]);
            assertEquals(w[0], w[1], Shell.started().getAction());
            assertEquals(Perms.hint(w[0]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void healthSessionsReachThePageOnlyWithTheGrant() throws Exception {
        Shell.fresh("{}", "");
        // The static fake provider is reset and then filled with two sessions: one of 1,800,000 ms
        // (30 min) and one of 600,000 ms (10 min).
        HealthConnectClient.Provider.reset();
        HealthConnectClient.Provider.sdkStatus = HealthConnectClient.SDK_AVAILABLE;
        long t = 1_700_000_000_000L;
        HealthConnectClient.Provider.sessions.add(new ExerciseSessionRecord(Instant.ofEpochMilli(t), Instant.ofEpochMilli(t + 1_800_000), 79, null));
        HealthConnectClient.Provider.sessions.add(new ExerciseSessionRecord(Instant.ofEpochMilli(t + 60_000), Instant.ofEpochMilli(t + 660_000), 56, null));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge b = bridge(a);
        assertTrue(b.hcAvailable());
        assertFalse(b.hcGranted());
        // Without the grant the result is empty even though the records exist.
        assertEquals("[]", b.hcSessions(t - 1));
        b.hcAsk();
        // hcAsk launches the Health Connect permission request for a result.
        assertEquals("androidx.health.ACTION_REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        HealthConnectClient.Provider.granted.addAll(HcReader.PERMS);
        assertTrue(b.hcGranted());
        // Each row is [end millis, label, minutes], all as strings. The session ending at t+660000
        // comes before the one ending at t+1800000.
        assertEquals("[[\"" + (t + 660_000) + "\",\"달리기\",\"10\"],[\"" + (t + 1_800_000) + "\",\"걷기\",\"30\"]]",
                b.hcSessions(t - 1));
    }

    @Test
    public void diagnosticReportIsSharedAsText() throws Exception {
        Shell.fresh("{}", "");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test waits until Diag's report already names MainActivity, then drains the intents
        // started during setup.
        Shell.until(() -> Diag.report(a).contains("MainActivity 맨앞"));
        Shell.started();
        bridge(a).report();
        // The share intent is polled for rather than read at once.
        Intent share = Shell.until(Shell::started);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the actual text intent in EXTRA_INTENT.
        String text = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("🩺 라이프 RPG 진단") && text.contains("MainActivity 만듦(새로)"));
    }

    @Test
    public void logoutWipesTokenWidgetAndOptionallyOutbox() throws Exception {
        Store s = Shell.fresh("{}", "T1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The widget and outbox preferences are filled so that logout has something to wipe.
        Shell.app().getSharedPreferences("rpg-widget", 0).edit().putString("name", "월이").commit();
        Shell.app().getSharedPreferences("todohub-outbox", 0).edit().putString("q", "[1]").commit();
        // With false, logout clears the token and the widget preferences but keeps the outbox;
        // with true it also empties the outbox.
        bridge(a).logout(false);
        assertEquals("", s.token());
        assertTrue(Shell.app().getSharedPreferences("rpg-widget", 0).getAll().isEmpty());
        assertEquals("[1]", Shell.app().getSharedPreferences("todohub-outbox", 0).getString("q", ""));
        assertEquals("https://rpg-web.example/", shadowOf(a.web).getLastLoadedUrl());
        bridge(a).logout(true);
        assertTrue(Shell.app().getSharedPreferences("todohub-outbox", 0).getAll().isEmpty());
    }

    @Test
    public void pageTokenIsFilledOnceFromTheAppToken() throws Exception {
        // App token T1 maps to page token W1 on the server.
        Shell.fresh("{\"rpg\":{\"users\":{\"월이\":{\"token\":\"T1\",\"web_token\":\"W1\"}}}}", "T1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each page finish first evaluates a read of rpg_token from the page's storage.
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, MainActivity.HOME);
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("getItem(\"rpg_token\")"));
        // Answering with the JSON string "" reports that the page has no token, so the app fetches
        // W1 and writes it with setItem, which arrives later and is polled for.
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        String set = Shell.until(() -> {
            String js = shadowOf(a.web).getLastEvaluatedJavascript();
            return js.contains("setItem") ? js : null;
        });
        assertTrue(set, set.contains("setItem(\"rpg_token\",\"W1\")"));
        // A second page finish evaluates nothing new, which shows the token is filled only once.
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, MainActivity.HOME);
        assertEquals(set, shadowOf(a.web).getLastEvaluatedJavascript());
    }
}
