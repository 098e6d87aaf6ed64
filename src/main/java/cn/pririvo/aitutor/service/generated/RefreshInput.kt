/*
 * Carries one refresh token string, which is the only field compared for equality.
 */
package cn.pririvo.aitutor.service.generated

data class RefreshInput(
    val refresh_token: String,
)
