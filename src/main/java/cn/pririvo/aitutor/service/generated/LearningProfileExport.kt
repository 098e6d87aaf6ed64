/*
 * Bundles one profile's records, materials, contexts, tasks and deliveries into a single versioned
 * export value.
 */
package cn.pririvo.aitutor.service.generated

/**
 * Each list is nullable, so consumers must treat null apart from an empty list.
 */
data class LearningProfileExport(
    val version: Long,
    val exported_at: String,
    val profile_id: String,
    val records: List<LearningRecordDetail>?,
    val materials: List<LearningMaterial>?,
    val contexts: List<LearningContext>?,
    val tasks: List<TutoringTask>?,
    val deliveries: List<TutoringDelivery>?,
)
