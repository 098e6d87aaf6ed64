/*
 * Immutable member record in which only roles may be null.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityMember(
    val id: String,
    val username: String,
    val roles: List<String>?,
    val disabled: Boolean,
    val created_at: String,
)
