/*
 * Describes what a draft may cover: allowed, forbidden and review-only concept and method ids,
 * plus the task kind, which defaults to PROBLEM.
 */
package cn.pririvo.aitutor.skill.flows

import cn.pririvo.aitutor.skill.api.Stage

data class ScopeRules(
    val stage: Stage,
    val allowedConceptIds: Set<String> = emptySet(),
    val forbiddenConceptIds: Set<String> = emptySet(),
    val reviewConceptIds: Set<String> = emptySet(),
    val allowedMethodIds: Set<String> = emptySet(),
    val forbiddenMethodIds: Set<String> = emptySet(),
    val reviewMethodIds: Set<String> = emptySet(),
    val taskKind: TaskKind = TaskKind.PROBLEM,
)
