/*
 * Wraps Health Connect for callers that use static methods: availability and permission checks,
 * intents for the grant dialog or settings screens, and a read of finished exercise sessions.
 * Every permission check and request uses PERMS, so adding an entry there changes both what
 * granted() demands and what the dialog asks for. Suspend calls run inside runBlocking, so these
 * methods block the calling thread until the client answers. Session results are flattened to
 * string arrays, so callers need no Health Connect types.
 */
package app.dradelio.health

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import kotlinx.coroutines.runBlocking

/**
 * Android Health Connect 운동 세션 읽기.
 */
object HcReader {

    // 운동 세션 읽기 + 백그라운드 읽기 권한.
    @JvmField
    val PERMS = setOf(
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
    )

    /**
     * True only when the status equals SDK_AVAILABLE; any other status reports false.
     */
    @JvmStatic
    fun available(c: Context): Boolean =
        HealthConnectClient.getSdkStatus(c) == HealthConnectClient.SDK_AVAILABLE

    // 권한 부여용 시스템 activity intent.
    @JvmStatic
    fun permissionIntent(c: Context): Intent =
        PermissionController.createRequestPermissionResultContract()
            .createIntent(c, PERMS)

    // Health Connect 권한 설정 화면 후보 intent 목록 — 기기·버전별로 설정 activity가 달라 앞에서부터 차례로 시도.
    @JvmStatic
    fun settingsIntents(c: Context): List<Intent> {
        // Callers try the list from the front, so the most specific screen comes first and the
        // generic settings action is the last fallback.
        val out = ArrayList<Intent>()
        // API34+ 플랫폼 HC의 per-package 권한 화면.
        if (Build.VERSION.SDK_INT >= 34) {
            out.add(Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
                .putExtra(Intent.EXTRA_PACKAGE_NAME, c.packageName))
        }
        // 구 HC 앱 explicit 경로.
        out.add(Intent("androidx.health.ACTION_MANAGE_HEALTH_PERMISSIONS")
            .setPackage("com.google.android.apps.healthdata")
            .putExtra(Intent.EXTRA_PACKAGE_NAME, c.packageName))
        // The library's generic settings action is added on every API level as the final fallback.
        out.add(Intent(HealthConnectClient.getHealthConnectSettingsAction()))
        return out
    }

    // 모든 필요 권한이 부여됐는가 — 일부만 부여됐거나 조회 실패면 false.
    @JvmStatic
    fun granted(c: Context): Boolean =
        try { runBlocking {
            val pc = HealthConnectClient.getOrCreate(c).permissionController
            // With containsAll, both entries of PERMS must be granted; the read permission alone
            // still returns false.
            pc.getGrantedPermissions().containsAll(PERMS)
        } } catch (e: Exception) { false }

    // 기기·HC provider가 백그라운드 읽기 기능(feature 1)을 지원하는가. 실패면 false.
    @JvmStatic
    fun backgroundSupported(c: Context): Boolean =
        try { runBlocking {
            // Exceptions from getOrCreate or from the feature query fall to the catch and report
            // false.
            HealthConnectClient.getOrCreate(c).features
                .getFeatureStatus(1) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        } } catch (e: Exception) { false }

    /** since 이후 끝난 세션. {endMs, 활동명, durMin} per 세션, endMs 오름차순. */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun sessionsSince(c: Context, sinceMs: Long): List<Array<String>> = runBlocking {
        val client = HealthConnectClient.getOrCreate(c)
        // The request only bounds the time range; the filter below re-checks endTime so that only
        // sessions ending strictly after sinceMs are kept.
        val resp = client.readRecords(
            ReadRecordsRequest(ExerciseSessionRecord::class,
                TimeRangeFilter.after(Instant.ofEpochMilli(sinceMs)))
        )
        resp.records.filter { it.endTime.toEpochMilli() > sinceMs }
            .sortedBy { it.endTime }
            .map {
                // Integer division truncates to whole minutes: a session from 10:00:00 to 10:29:59
                // is 1,799,000 ms, and / 60000 gives 29.
                val dur = (it.endTime.toEpochMilli() - it.startTime.toEpochMilli()) / 60000
                // Entries are endMs, activity name and minutes, all as strings, in this order;
                // callers read them by position.
                arrayOf(it.endTime.toEpochMilli().toString(), name(it.exerciseType), dur.toString())
            }
    }

    // ExerciseSessionRecord 운동 타입 → 활동명. 모르면 "운동".
    private fun name(t: Int): String = when (t) {
        // Codes that share a name are grouped in one branch; any code not listed falls to the
        // default name.
        2 -> "배드민턴"
        5 -> "농구"
        8, 9 -> "자전거"
        13 -> "맨몸 운동"
        16 -> "춤"
        25 -> "일립티컬"
        36 -> "인터벌 운동"
        37 -> "등산"
        48 -> "필라테스"
        54 -> "로잉"
        56, 57 -> "달리기"
        64 -> "축구"
        68, 69 -> "계단 오르기"
        70, 81 -> "근력 운동"
        71 -> "스트레칭"
        73, 74 -> "수영"
        75 -> "탁구"
        76 -> "테니스"
        79 -> "걷기"
        83 -> "요가"
        else -> "운동"
    }
}
