/*
 * Stand-in for the Health Connect client's ReadRecordsResponse: the records read.
 */
package androidx.health.connect.client.response

class ReadRecordsResponse<T : Any>(val records: List<T>)
