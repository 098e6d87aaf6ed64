package cn.pririvo.aitutor.core.tutoring

import kotlinx.serialization.Serializable

// Course hints: textbook, term and progress.
@Serializable
data class CourseDetails(
    val textbook: String = "",
    val term: String = "",
    val progress: String = "",
)
