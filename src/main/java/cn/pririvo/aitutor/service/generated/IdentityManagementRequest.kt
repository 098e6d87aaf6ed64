/*
 * Immutable pair of challenge_id and code, both required non-null strings with no defaults.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityManagementRequest(
    val challenge_id: String,
    val code: String,
)
