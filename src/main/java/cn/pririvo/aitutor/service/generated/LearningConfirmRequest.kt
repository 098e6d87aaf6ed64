/*
 * Confirms a recognition for a profile; questions is nullable but has no default.
 */
package cn.pririvo.aitutor.service.generated

data class LearningConfirmRequest (
  val profile_id: String,
  val recognition_id: String,
  val key: String,
  val confirmed: Boolean,
  val confirmed_text: String,
  val questions: List<String>?,
)
