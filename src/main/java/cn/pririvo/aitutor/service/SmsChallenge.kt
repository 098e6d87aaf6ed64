/*
 * Holds an SMS challenge's id and its expiry time as text.
 */
package cn.pririvo.aitutor.service

data class SmsChallenge(
    val id: String,
    val expiresAt: String,
)
