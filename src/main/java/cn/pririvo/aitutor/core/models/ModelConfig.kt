/*
 * Serializable settings for one model: endpoint, model id, protocol and secret alias, with
 * parameters defaulting to an empty JSON object.
 */
package cn.pririvo.aitutor.core.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ModelConfig(
    val id: String,
    val label: String,
    val endpoint: String,
    val modelId: String,
    val protocol: Protocol,
    val secretAlias: String,
    val parameters: JsonObject = JsonObject(emptyMap())
)
