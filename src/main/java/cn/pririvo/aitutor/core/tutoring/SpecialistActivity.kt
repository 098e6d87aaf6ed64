/*
 * Immutable pairing of an activity id with its prompt text.
 */
package cn.pririvo.aitutor.core.tutoring

data class SpecialistActivity(
    val id: String,
    val prompt: String,
)
