/*
 * Carries the workspace, task, request and skill identifiers for one tool call; callId defaults to
 * null.
 */
package cn.pririvo.aitutor.skill.api

data class ToolContext(
    val workspaceId: String,
    val taskId: String,
    val requestId: String,
    val skill: SkillRef,
    val callId: String? = null,
)
