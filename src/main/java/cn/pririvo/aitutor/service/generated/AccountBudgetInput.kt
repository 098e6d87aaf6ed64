/*
 * Holds an account's per-request, daily and monthly limits, all as strings.
 */
package cn.pririvo.aitutor.service.generated

data class AccountBudgetInput(val per_request_limit: kotlin.String, val daily_limit: kotlin.String, val monthly_limit: kotlin.String)
