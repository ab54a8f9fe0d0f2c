/*
 * Robolectric tests for HcReader against HealthConnectClient.Provider. The tests set its static
 * fields directly: sdkStatus, granted, features and sessions. They cover availability, the
 * permission intent, settings intents by API level, the grant check, background support, and
 * reading exercise sessions into rows.
 */
package app.dradelio.health;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.ExerciseSessionRecord;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HcReaderTest {
    /**
     * The two permission strings that permissionIntent must request and that granted requires
     * together.
     */
    static final String READ = "android.permission.health.READ_EXERCISE",
            BG = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND";
    final Context c = RuntimeEnvironment.getApplication();

    /**
     * Provider state is static and would otherwise carry over from one test to the next.
     */
    @Before public void reset() { HealthConnectClient.Provider.reset(); }

    /**
     * The default status is unavailable, and status 2 is still false; only SDK_AVAILABLE makes
     * available true.
     */
    @Test public void availableOnlyWhenSdkAvailable() {
        assertFalse(HcReader.available(c));
        HealthConnectClient.Provider.sdkStatus = 2;
        assertFalse(HcReader.available(c));
        HealthConnectClient.Provider.sdkStatus = HealthConnectClient.SDK_AVAILABLE;
        assertTrue(HcReader.available(c));
    }

    /**
     * Flattens each intent to "action package packageNameExtra"; a missing value prints as null.
     */
    static List<String> actions(List<Intent> l) {
        List<String> out = new ArrayList<>();
        for (Intent i : l) out.add(i.getAction() + " " + i.getPackage() + " " + i.getStringExtra(Intent.EXTRA_PACKAGE_NAME));
        return out;
    }

    /**
     * At the default SDK, three intents come back in this order: the platform manage-permissions
     * action, the older androidx action aimed at a fixed package, and the general settings screen.
     * Forcing SDK_INT to 33 leaves out the platform one. The finally block restores the static
     * field so later tests see the real level.
     */
    @Test public void permissionAndSettingsIntentsByApiLevel() {
        Intent p = HcReader.permissionIntent(c);
        assertEquals("androidx.health.ACTION_REQUEST_PERMISSIONS", p.getAction());
        assertEquals(new HashSet<>(Arrays.asList(READ, BG)),
                new HashSet<>(Arrays.asList(p.getStringArrayExtra("androidx.health.EXTRA_PERMISSIONS"))));
        String old = "androidx.health.ACTION_MANAGE_HEALTH_PERMISSIONS com.google.android.apps.healthdata app.meldetia",
                any = "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS null null";
        assertEquals(Arrays.asList("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS null app.meldetia", old, any),
                actions(HcReader.settingsIntents(c)));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            assertEquals(Arrays.asList(old, any), actions(HcReader.settingsIntents(c)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Both permissions granted still give false while the SDK is unavailable. Once it is
     * available, removing BG turns the result false again.
     */
    @Test public void grantedOnlyWithBothPermissions() {
        HealthConnectClient.Provider.granted.addAll(Arrays.asList(READ, BG));
        assertFalse(HcReader.granted(c));          // 사용할 수 없으면 false
        HealthConnectClient.Provider.sdkStatus = HealthConnectClient.SDK_AVAILABLE;
        assertTrue(HcReader.granted(c));
        HealthConnectClient.Provider.granted.remove(BG);
        assertFalse(HcReader.granted(c));
    }

    /**
     * Background support needs the SDK available and feature 1 present; feature 2 alone is not
     * enough.
     */
    @Test public void backgroundSupportNeedsFeatureOne() {
        HealthConnectClient.Provider.features.add(1);
        assertFalse(HcReader.backgroundSupported(c));
        HealthConnectClient.Provider.sdkStatus = HealthConnectClient.SDK_AVAILABLE;
        assertTrue(HcReader.backgroundSupported(c));
        HealthConnectClient.Provider.features.clear();
        HealthConnectClient.Provider.features.add(2);
        assertFalse(HcReader.backgroundSupported(c));
    }

    /**
     * Builds a session from epoch-millisecond start and end, an exercise type, and a null title.
     */
    static ExerciseSessionRecord run(long start, long end, int type) {
        return new ExerciseSessionRecord(Instant.ofEpochMilli(start), Instant.ofEpochMilli(end), type, null);
    }

    /**
     * Only sessions ending strictly after t are kept, and they come back sorted by end time as
     * end, label and whole minutes. The session ending exactly at t is dropped. 600 000 ms gives
     * 10 minutes, and type 999 falls back to the plain label. 1 799 000 ms is 29.98 minutes,
     * floored to 29. The session starting at t - 60 000 is kept for its later end, at 3 660 000 ms
     * or 61 minutes.
     */
    @Test public void sessionsSinceKeepsLaterEndsInEndOrder() throws Exception {
        HealthConnectClient.Provider.sdkStatus = HealthConnectClient.SDK_AVAILABLE;
        HealthConnectClient.Provider.granted.add(READ);
        long t = 1_700_000_000_000L;
        HealthConnectClient.Provider.sessions.addAll(Arrays.asList(
                run(t - 600_000, t, 56),                      // 딱 since 에 끝남 → 뺌
                run(t - 60_000, t + 3_600_000, 83),           // 먼저 시작, 나중에 끝남
                run(t + 1_000_000, t + 1_000_000 + 1_799_000, 79),
                run(t + 10_000, t + 10_000 + 600_000, 999)));
        List<String> got = new ArrayList<>();
        for (String[] s : HcReader.sessionsSince(c, t)) got.add(String.join(" ", s));
        assertEquals(Arrays.asList((t + 610_000) + " 운동 10", (t + 2_799_000) + " 걷기 29",
                (t + 3_600_000) + " 요가 61"), got);
    }
}
