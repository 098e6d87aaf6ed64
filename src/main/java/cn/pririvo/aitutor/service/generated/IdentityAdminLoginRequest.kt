/*
 * Bundles username, password and totp strings, all required, into one admin login request.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityAdminLoginRequest(
    val username: String,
    val password: String,
    val totp: String
)
