package cn.pririvo.aitutor.core.recognition

import kotlinx.serialization.Serializable

/**
 * Input without a page field decodes with page 0.
 */
@Serializable
data class RecognizedSpan(
    val id: String,
    val text: String,
    val region: List<Float>,
    val uncertain: Boolean,
    val reason: String?,
    val page: Int = 0,
)
