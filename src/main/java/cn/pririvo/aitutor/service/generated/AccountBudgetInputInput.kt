/*
 * Has the same three string limit fields as AccountBudgetInput, but as a separate type.
 */
package cn.pririvo.aitutor.service.generated

data class AccountBudgetInputInput(val per_request_limit: kotlin.String, val daily_limit: kotlin.String, val monthly_limit: kotlin.String)
