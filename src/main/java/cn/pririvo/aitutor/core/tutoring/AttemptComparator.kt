/*
 * Orders records by the integer in their payload's "attempt" field, and a missing or non-integer
 * value counts as -1.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordEnvelope
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class AttemptComparator : Comparator<RecordEnvelope> {
    /**
     * So a record with no attempt number sorts before attempt 0.
     */
    override fun compare(left: RecordEnvelope, right: RecordEnvelope): Int = compareValues(
        left.payload["attempt"]?.jsonPrimitive?.intOrNull ?: -1,
        right.payload["attempt"]?.jsonPrimitive?.intOrNull ?: -1
    )
}
