/*
 * Serializable snapshot item wrapping one RecordEnvelope; shared defaults to false, so input
 * lacking that field decodes as not shared.
 */
package cn.pririvo.aitutor.core.exports

import cn.pririvo.aitutor.core.records.RecordEnvelope
import kotlinx.serialization.Serializable

@Serializable
data class SnapshotEntry(val record: RecordEnvelope, val shared: Boolean = false)
