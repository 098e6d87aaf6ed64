/*
 * Repeats the three string fields of IdentityAdminLoginRequest exactly, as a separate input type.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityAdminLoginRequestInput(
    val username: String,
    val password: String,
    val totp: String
)
