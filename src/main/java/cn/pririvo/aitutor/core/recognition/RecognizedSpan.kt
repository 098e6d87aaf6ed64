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

/** Marks a character the reader could not make out, as in a transcript with gaps. */
private const val UNREADABLE = '□'

/**
 * An uncertain span is unresolved while its [value] is blank or still holds an unreadable mark.
 */
fun RecognizedSpan.hasUnresolvedText(value: String): Boolean =
    uncertain && (value.isBlank() || UNREADABLE in value)
