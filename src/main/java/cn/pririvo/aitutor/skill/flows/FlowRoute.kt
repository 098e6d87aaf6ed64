/*
 * Pairs a parsed route condition with the id of its target node.
 */
package cn.pririvo.aitutor.skill.flows

data class FlowRoute(
    val condition: FlowCondition,
    val target: String,
)
