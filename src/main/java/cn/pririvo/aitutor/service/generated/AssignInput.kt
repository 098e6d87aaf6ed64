/*
 * Wraps a single assignee string; Kotlin generates equality, copy and toString.
 */
package cn.pririvo.aitutor.service.generated

data class AssignInput(
    val assignee: String,
)
