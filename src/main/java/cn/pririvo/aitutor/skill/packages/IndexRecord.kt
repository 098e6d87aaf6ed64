/*
 * Serializable index snapshot: a format number, optional active and previous skill refs, a binding
 * list and known identities.
 */
package cn.pririvo.aitutor.skill.packages

import kotlinx.serialization.Serializable

@Serializable
internal data class IndexRecord(
    val format: Int,
    val active: RefRecord?,
    val previous: RefRecord?,
    val bindings: List<BindingRecord>,
    val identities: List<RefRecord>,
)
