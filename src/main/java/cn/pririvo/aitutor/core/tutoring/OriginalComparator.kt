/*
 * Sorts records in ascending createdAt order, reading each element as a RecordEnvelope.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordEnvelope

import kotlin.comparisons.compareValues

// Orders the original's records by createdAt, oldest first.
class OriginalComparator<T> : Comparator<T> {
    /**
     * Equal createdAt values compare as 0, so their order depends on the sort algorithm used.
     */
    override fun compare(a: T, b: T): Int = compareValues(record(a).createdAt, record(b).createdAt)
    /**
     * Any element that is not a RecordEnvelope makes this cast throw ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun record(r: T): RecordEnvelope = r as RecordEnvelope
}
