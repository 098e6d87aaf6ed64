/*
 * Holds one discovered model as a serializable record, where only id is required.
 */
package cn.pririvo.aitutor.core.models

import kotlinx.serialization.Serializable

/**
 * Defaults let serialized records that omit these keys still decode.
 */
@Serializable
data class DiscoveredModel(
    val id: String,
    val inputModalities: List<String> = emptyList(),
    val supportedLevels: List<String> = emptyList(),
    val defaultLevel: String? = null,
    val probe: ProbeReport? = null,
)
