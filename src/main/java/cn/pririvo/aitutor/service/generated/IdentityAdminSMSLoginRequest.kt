/*
 * Sends a challenge_id with its code, plus a required trust_browser flag, for SMS login.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityAdminSMSLoginRequest(
    val challenge_id: String,
    val code: String,
    val trust_browser: Boolean
)
