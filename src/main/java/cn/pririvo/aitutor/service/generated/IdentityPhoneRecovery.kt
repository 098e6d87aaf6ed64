/*
 * Immutable phone-recovery record that stores both phone numbers only in masked form, plus a
 * status string.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityPhoneRecovery(
    val id: String,
    val old_phone_masked: String,
    val new_phone_masked: String,
    val status: String,
    val applicant_reference: String,
    val reviewer_id: String? = null,
    val reference: String? = null,
    val reason: String? = null,
    val created_at: String,
    val reviewed_at: String? = null,
)
