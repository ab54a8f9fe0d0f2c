/*
 * Stand-in for the Health Connect client's ReadRecordsRequest: a record type and a time range.
 */
package androidx.health.connect.client.request

import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

class ReadRecordsRequest<T : Any>(
    val recordType: KClass<T>,
    val timeRangeFilter: TimeRangeFilter,
)
