/*
 * Stand-in for the Health Connect client's HealthPermission: the read permission name of a record
 * type.
 */
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.ExerciseSessionRecord
import kotlin.reflect.KClass

class HealthPermission private constructor() {
    companion object {
        @JvmStatic
        fun getReadPermission(recordType: KClass<*>): String = when (recordType) {
            ExerciseSessionRecord::class -> "android.permission.health.READ_EXERCISE"
            else -> throw IllegalArgumentException("Unsupported record type $recordType")
        }
    }
}
