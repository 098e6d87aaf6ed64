/*
 * Holds one step of a flow: its id, its operation, the next node id or routes, and an optional
 * prompt, modes, tool call and reason.
 */
package cn.pririvo.aitutor.skill.flows

import cn.pririvo.aitutor.skill.api.Mode
import cn.pririvo.aitutor.skill.api.ToolCall

class FlowNode(
    val id: String,
    val operation: Operation,
    val next: String?,
    val routes: List<FlowRoute>,
    val prompt: String? = null,
    val promptId: String? = null,
    val modes: Set<Mode> = emptySet(),
    val tool: ToolCall? = null,
    val reason: String? = null,
)
