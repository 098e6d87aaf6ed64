/*
 * Admin summary in which the account and run counts are required Longs, while finance, the point
 * totals (held as strings), orders and refunds all default to null.
 */
package cn.pririvo.aitutor.service.generated

data class AdminOverview(val accounts: kotlin.Long, val runs: kotlin.Long, val finance: OperationsOverview? = null, val paid_points: kotlin.String? = null, val consumed_points: kotlin.String? = null, val reserved_points: kotlin.String? = null, val orders: kotlin.Long? = null, val refunds: kotlin.Long? = null)
