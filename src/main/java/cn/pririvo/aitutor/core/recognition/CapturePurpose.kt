/*
 * Serializable tag marking captured pages as a question or an answer.
 */
package cn.pririvo.aitutor.core.recognition

import kotlinx.serialization.Serializable

@Serializable
enum class CapturePurpose {
    QUESTION,
    ANSWER,
}
