/*
 * Has the same fields as IdentityMemberUpdate, but as a distinct type the two never compare equal.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityMemberUpdateInput(
    val roles: List<String>?,
    val disabled: Boolean,
    val reason: String,
)
