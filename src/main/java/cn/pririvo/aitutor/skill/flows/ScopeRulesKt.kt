/*
 * Maps a flow name to its TaskKind by exact, case-sensitive match, and any other name throws
 * UNKNOWN_FLOW_KIND with the name.
 */
@file:JvmName("ScopeRulesKt")

package cn.pririvo.aitutor.skill.flows

internal fun taskKindOfFlow(flow: String): TaskKind = when (flow) {
    "problem" -> TaskKind.PROBLEM
    "concept" -> TaskKind.CONCEPT
    "assessment" -> TaskKind.ASSESSMENT
    "review" -> TaskKind.REVIEW
    "exam" -> TaskKind.EXAM
    else -> throw IllegalArgumentException("UNKNOWN_FLOW_KIND:$flow")
}
