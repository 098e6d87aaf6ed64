/*
 * Mirrors IdentityAdminSMSLoginRequest field for field, with identical names and types, as a
 * separate input type.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityAdminSMSLoginRequestInput(
    val challenge_id: String,
    val code: String,
    val trust_browser: Boolean
)
