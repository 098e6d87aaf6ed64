/*
 * Access token with expiry and principal; the refresh token may be absent.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityTokenPair(
  val access_token: String,
  val refresh_token: String? = null,
  val expires_at: String,
  val principal: IdentityPrincipal,
)
