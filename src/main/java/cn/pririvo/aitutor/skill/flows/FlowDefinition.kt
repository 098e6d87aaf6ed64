/*
 * Holds a flow's id, an entry name and its nodes in a string-keyed map.
 */
package cn.pririvo.aitutor.skill.flows

class FlowDefinition(
    val id: String,
    val entry: String,
    val nodes: Map<String, FlowNode>,
)
