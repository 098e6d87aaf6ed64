/*
 * Wraps another record comparator and, only when it reports a tie, orders the tied records by
 * createdAt instead.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordEnvelope

internal class CreatedAtTieBreaker(
    private val base: Comparator<RecordEnvelope>
) : Comparator<RecordEnvelope> {
    override fun compare(left: RecordEnvelope, right: RecordEnvelope): Int =
        base.compare(left, right).takeIf { it != 0 }
            ?: compareValues(left.createdAt, right.createdAt)
}
