/*
 * Bundles a profile id, stage, subject and content text; all four are required.
 */
package cn.pririvo.aitutor.service.generated

data class CourseInput(
    val profile_id: String,
    val stage: String,
    val subject: String,
    val content: String
)
