/*
 * A named capability check together with whether it passed.
 */
package cn.pririvo.aitutor.models

data class CapabilityBadge(
    val key: String,
    val passed: Boolean,
)
