/*
 * Describes a provider: its endpoint, default model, protocol, whether an endpoint id is required,
 * and a help anchor.
 */
package cn.pririvo.aitutor.core.models

data class ModelProvider(
    val id: String,
    val label: String,
    val endpoint: String,
    val defaultModel: String,
    val protocol: Protocol,
    val requiresEndpointId: Boolean,
    val helpAnchor: String
)
