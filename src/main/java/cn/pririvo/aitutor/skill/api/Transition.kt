/*
 * Pairs a FlowState with a list of FlowEffects, which may be empty.
 */
package cn.pririvo.aitutor.skill.api

data class Transition(
    val state: FlowState,
    val effects: List<FlowEffect>,
)
