/*
 * Carries set count, items per set, body text and title together.
 */
package cn.pririvo.aitutor.core.review

internal data class GenerationRequest(val sets: Int, val perSet: Int, val body: String, val title: String)
