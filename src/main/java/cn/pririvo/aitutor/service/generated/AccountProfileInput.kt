/*
 * Pairs an account's name with its stage, both as plain strings.
 */
package cn.pririvo.aitutor.service.generated

data class AccountProfileInput(val name: kotlin.String, val stage: kotlin.String)
