/*
 * Immutable principal in which only session_id and scope are required.
 */
package cn.pririvo.aitutor.service.generated

/**
 * sensitive_frozen comes first and has a default, so skipping it means passing the later fields by
 * name.
 */
data class IdentityPrincipal(
    val sensitive_frozen: Boolean? = null,
    val account_id: String? = null,
    val session_id: String,
    val device_id: String? = null,
    val profile_id: String? = null,
    val scope: String,
    val admin_id: String? = null,
    val roles: List<String>? = null,
)
