/*
 * Immutable data holder for confirming a learning item; only profile_id and confirmed lack
 * defaults.
 */
package cn.pririvo.aitutor.service.generated

data class LearningConfirmRequestInput(
    val profile_id : kotlin.String,
    val recognition_id : kotlin.String? = null,
    val key : kotlin.String? = null,
    val confirmed : kotlin.Boolean,
    val confirmed_text : kotlin.String? = null,
    val questions : List<kotlin.String>? = null
)
