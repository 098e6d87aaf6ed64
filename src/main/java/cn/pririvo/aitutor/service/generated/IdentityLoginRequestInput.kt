/*
 * Has the same fields and defaults as IdentityLoginRequest, but as a separate data class an
 * instance never equals one of IdentityLoginRequest.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityLoginRequestInput(
    val challenge_id: String,
    val code: String,
    val device_id: String,
    val revoke_device_id: String? = null,
)
