/*
 * Immutable teacher record holding an id, name, subject id and stage list.
 */
package cn.pririvo.aitutor.service.generated

data class Teacher(
    val id: String,
    val name: String,
    val subject_id: String,
    val stages: List<String>,
)
