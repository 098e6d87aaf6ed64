/*
 * Plain value holder for one recognized text, tied to a profile and a run by id.
 */
package cn.pririvo.aitutor.service.generated

data class LearningRecognition(
    val id: String,
    val profile_id: String,
    val run_id: String,
    val text: String,
    val state: String,
    val created_at: String,
)
