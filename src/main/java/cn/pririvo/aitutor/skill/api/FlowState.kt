/*
 * Holds a flow's id, node id, JSON variables and skill reference.
 */
package cn.pririvo.aitutor.skill.api

import kotlinx.serialization.json.JsonObject

data class FlowState(
    val flowId: String,
    val nodeId: String,
    val variables: JsonObject,
    val skill: SkillRef,
)
