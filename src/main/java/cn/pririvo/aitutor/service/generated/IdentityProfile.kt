/*
 * Holds profile values for one identity; the three limits and created_at are strings, while
 * learning_grade and learning_term are Longs.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityProfile(
val id: String,
val name: String,
val stage: String,
val learning_grade: Long,
val learning_term: Long,
val per_request_limit: String,
val daily_limit: String,
val monthly_limit: String,
val created_at: String,
)
