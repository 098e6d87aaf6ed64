/*
 * Immutable login request in which revoke_device_id is the only optional field and defaults to
 * null.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityLoginRequest(
    val challenge_id: String,
    val code: String,
    val device_id: String,
    val revoke_device_id: String? = null,
)
