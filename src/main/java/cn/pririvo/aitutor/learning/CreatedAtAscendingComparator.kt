/*
 * Orders record envelopes by createdAt, oldest first.
 */
package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.records.RecordEnvelope

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class CreatedAtAscendingComparator : Comparator<RecordEnvelope> {
    /**
     * Equal timestamps compare as 0, which leaves their relative order to the sorting routine.
     */
    override fun compare(left: RecordEnvelope, right: RecordEnvelope): Int =
        compareValues(left.createdAt, right.createdAt)
}
