/*
 * Records an account lifecycle entry's id, kind, status and creation time, all as strings.
 */
package cn.pririvo.aitutor.service.generated

data class AccountLifecycleRequest(val id: kotlin.String, val kind: kotlin.String, val status: kotlin.String, val created_at: kotlin.String)
