/*
 * Serializable question choice by id; text defaults to null and string edits default to an empty
 * map.
 */
package cn.pririvo.aitutor.core.recognition

import kotlinx.serialization.Serializable

@Serializable
data class QuestionSelection(
    val questionId: String,
    val questionText: String? = null,
    val edits: Map<String, String> = emptyMap(),
)
