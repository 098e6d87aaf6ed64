/*
 * Holds one serializable assessment finding that ties evidence, reason and advice to a span.
 */
package cn.pririvo.aitutor.core.practice

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding.
 */
@Serializable
data class AssessmentIssue(
    val id: String,
    val spanId: String,
    val evidence: String,
    val reason: String,
    val advice: String,
    val knowledgeId: String? = null,
    val consequenceOf: String? = null,
    val page: Int = 0,
    val region: List<Float> = emptyList(),
)
