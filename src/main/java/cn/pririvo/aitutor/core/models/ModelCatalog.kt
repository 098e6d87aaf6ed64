package cn.pririvo.aitutor.core.models

import kotlinx.serialization.Serializable

/** Serializable set of discovered models. */
@Serializable
data class ModelCatalog(
    val models: List<DiscoveredModel> = emptyList(),
)
