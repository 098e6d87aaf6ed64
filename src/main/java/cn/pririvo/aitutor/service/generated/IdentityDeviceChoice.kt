/*
 * Immutable device entry where last_login_at and expires_at are plain non-null strings, not parsed
 * times.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityDeviceChoice(
    val device_id: String,
    val label: String,
    val last_login_at: String,
    val expires_at: String,
)
