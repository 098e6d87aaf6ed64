/*
 * Holds one assessment entry of four strings keyed by spanId, serializable through
 * kotlinx.serialization.
 */
package cn.pririvo.aitutor.core.practice

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentStep(val spanId: String, val evidence: String, val verdict: String, val advice: String)
