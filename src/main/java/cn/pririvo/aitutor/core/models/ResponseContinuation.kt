package cn.pririvo.aitutor.core.models

import kotlinx.serialization.json.JsonObject

/**
 * Provider items retained after one completed response.
 */
class ResponseContinuation(
    internal val items: List<JsonObject>,
    internal val config: ModelConfig,
    internal val workspaceId: String,
    internal val taskId: String,
)
