package cn.pririvo.aitutor.service.generated

/**
 * Holds a single required teacher id string as an immutable value.
 */
data class SSETeacher(
    val teacher_id: String,
)
