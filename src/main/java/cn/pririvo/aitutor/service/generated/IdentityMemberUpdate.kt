/*
 * Member update values: a nullable roles list, a disabled flag and a reason.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityMemberUpdate(
    val roles: List<String>?,
    val disabled: Boolean,
    val reason: String,
)
