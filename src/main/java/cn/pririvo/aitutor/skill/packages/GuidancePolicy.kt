/*
 * Immutable value grouping keyed guidance budgets with early-stop reason strings and one
 * instruction text.
 */
package cn.pririvo.aitutor.skill.packages

data class GuidancePolicy(
    val budgets: Map<String, GuidanceBudget>,
    val earlyStopReasons: Set<String>,
    val instruction: String,
)
