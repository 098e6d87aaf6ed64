package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.skill.api.Mode
import cn.pririvo.aitutor.skill.api.ToolSpec

/**
 * Input for one model round. By default the reply must be a teaching draft; a round that takes
 * bare data JSON must set acceptsBareData itself.
 */
data class ModelRequest(
    val workspaceId: String,
    val taskId: String,
    /** Prompt envelope messages, in chat order. */
    val messages: List<ModelMessage>,
    /** Tools offered this round. */
    val tools: List<ToolSpec>,
    /** Allowed modes for this round. */
    val allowedModes: Set<Mode>,
    val requestId: String,
    /** Whether the reply is expected to carry a teaching draft. */
    val expectsTeachingDraft: Boolean = true,
    /** True when the model is expected to reply with bare data JSON rather than a `TeachingDraft`. */
    val acceptsBareData: Boolean = false,
)
