package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.skill.api.ContentBlock
import kotlinx.serialization.json.JsonObject

/**
 * Maps between one host family's wire format and the canonical envelope.
 */
interface WireAdapter {

    /** Decodes the host's reply into a [ModelReply]. */
    @Throws(ModelFailure::class)
    fun decode(config: ModelConfig, request: ModelRequest, value: JsonObject): ModelReply

    /** Classifies a failed exchange by the host's own error body. */
    @Throws(ModelFailure::class)
    fun classify(value: JsonObject): String

    /** Builds the host request; [image] turns each image block into the string the host receives. */
    fun encode(config: ModelConfig, request: ModelRequest, image: (ContentBlock.Image) -> String): JsonObject
}
