/*
 * Pairs an IdentityPrincipal with its expires_at value, which is kept as a plain string.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityAdminSessionInfo(
    val principal: IdentityPrincipal,
    val expires_at: String
)
