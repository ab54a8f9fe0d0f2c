/*
 * Stand-in for the Health Connect client's ExerciseSessionRecord: one exercise session.
 */
package androidx.health.connect.client.records

import java.time.Instant

class ExerciseSessionRecord(
    val startTime: Instant,
    val endTime: Instant,
    val exerciseType: Int,
    val title: String? = null,
) {
    init {
        require(startTime.isBefore(endTime)) { "startTime must be before endTime." }
    }
}
