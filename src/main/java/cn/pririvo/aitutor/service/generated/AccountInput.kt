/*
 * Carries a single account identifier as a string.
 */
package cn.pririvo.aitutor.service.generated

data class AccountInput(val account_id: kotlin.String)
