/*
 * Serializable three-state result for a question: complete, incomplete, or needing review.
 */
package cn.pririvo.aitutor.core.recognition

import kotlinx.serialization.Serializable

@Serializable
enum class QuestionCompleteness { COMPLETE, INCOMPLETE, NEEDS_REVIEW }
