/*
 * Stand-in for the Health Connect client's TimeRangeFilter: an open or closed instant range.
 */
package androidx.health.connect.client.time

import java.time.Instant

class TimeRangeFilter private constructor(val startTime: Instant?, val endTime: Instant?) {
    companion object {
        @JvmStatic fun after(startTime: Instant) = TimeRangeFilter(startTime, null)
    }
}
