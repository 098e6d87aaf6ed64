/*
 * Orders record envelopes by createdAt, newest first.
 */
package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.records.RecordEnvelope

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class CreatedAtDescendingComparator : Comparator<RecordEnvelope> {
    /**
     * Swapping the arguments reverses the ascending order, so a later createdAt gives a negative
     * result.
     */
    override fun compare(left: RecordEnvelope, right: RecordEnvelope): Int =
        compareValues(right.createdAt, left.createdAt)
}
