/*
 * One numbered revision of a record; every field is required and none is nullable.
 */
package cn.pririvo.aitutor.service.generated

data class LearningRevision(
    val id: String,
    val record_id: String,
    val revision: Long,
    val content: String,
    val state: String,
    val evidence_class: String,
    val created_at: String
)
