/*
 * Serializable reference naming a record by kind, id and integer revision.
 */
package cn.pririvo.aitutor.core.records

import kotlinx.serialization.Serializable

@Serializable
data class RecordRef(
    val kind: String,
    val id: String,
    val revision: Int,
)
