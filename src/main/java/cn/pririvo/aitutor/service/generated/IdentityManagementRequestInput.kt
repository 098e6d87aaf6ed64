/*
 * Immutable pair of a challenge_id and a code, both non-null strings.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityManagementRequestInput(
    val challenge_id: String,
    val code: String,
)
