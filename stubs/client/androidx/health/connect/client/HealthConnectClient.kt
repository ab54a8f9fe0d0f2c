/*
 * Stand-in for the Health Connect client (its AAR can't be resolved by Maven, and Robolectric has
 * no Health Connect provider). Only the members HcReader calls. The provider's data lives in
 * HealthConnectClient.Provider: a test or the start sets its status, grants, feature support and
 * exercise sessions, and the client answers from them.
 */
package androidx.health.connect.client

import android.content.Context
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse

interface HealthConnectClient {
    val permissionController: PermissionController
    val features: HealthConnectFeatures

    suspend fun <T : Any> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T>

    /** What this machine's Health Connect provider holds. */
    object Provider {
        @JvmField @Volatile var sdkStatus: Int = SDK_UNAVAILABLE
        @JvmField val granted: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())
        @JvmField val features: MutableSet<Int> = java.util.Collections.synchronizedSet(LinkedHashSet())
        @JvmField val sessions: MutableList<ExerciseSessionRecord> = java.util.Collections.synchronizedList(ArrayList())

        @JvmStatic fun reset() {
            sdkStatus = SDK_UNAVAILABLE
            granted.clear(); features.clear(); sessions.clear()
        }
    }

    companion object {
        const val SDK_UNAVAILABLE = 1
        const val SDK_AVAILABLE = 3

        @JvmStatic fun getSdkStatus(context: Context): Int = Provider.sdkStatus

        @JvmStatic fun getHealthConnectSettingsAction(): String =
            "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"

        @JvmStatic fun getOrCreate(context: Context): HealthConnectClient {
            if (Provider.sdkStatus != SDK_AVAILABLE) throw IllegalStateException("Service not available")
            return Local
        }
    }

    private object Local : HealthConnectClient {
        override val permissionController: PermissionController = object : PermissionController {
            override suspend fun getGrantedPermissions(): Set<String> = synchronized(Provider.granted) {
                LinkedHashSet(Provider.granted)
            }
        }
        override val features: HealthConnectFeatures = object : HealthConnectFeatures {
            override fun getFeatureStatus(feature: Int): Int =
                if (feature in Provider.features) HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
                else HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
        }

        @Suppress("UNCHECKED_CAST")
        override suspend fun <T : Any> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
            // Record types other than ExerciseSessionRecord read as an empty list in this stub,
            // with no permission check; Health Connect reads every supported type and requires its
            // read permission.
            if (request.recordType != ExerciseSessionRecord::class) return ReadRecordsResponse(emptyList())
            if (HealthPermission_READ_EXERCISE !in Provider.granted) throw SecurityException("Caller doesn't have permission")
            val f = request.timeRangeFilter
            val hits = synchronized(Provider.sessions) {
                Provider.sessions.filter { s ->
                    (f.startTime == null || !s.endTime.isBefore(f.startTime)) &&
                        (f.endTime == null || s.startTime.isBefore(f.endTime))
                }
            }
            // Every match comes back in one response in this stub, whereas Health Connect pages
            // large reads with a page token.
            return ReadRecordsResponse(hits.sortedBy { it.startTime } as List<T>)
        }
    }
}

private val HealthPermission_READ_EXERCISE =
    androidx.health.connect.client.permission.HealthPermission.getReadPermission(ExerciseSessionRecord::class)

interface HealthConnectFeatures {
    fun getFeatureStatus(feature: Int): Int

    companion object {
        const val FEATURE_STATUS_UNAVAILABLE = 1
        const val FEATURE_STATUS_AVAILABLE = 2
    }
}
