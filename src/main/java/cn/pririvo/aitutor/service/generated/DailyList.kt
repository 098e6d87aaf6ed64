/*
 * Pairs a required configured flag with a required list of PaymentsDailyJob items.
 */
package cn.pririvo.aitutor.service.generated

data class DailyList(
    val configured: Boolean,
    val items: List<PaymentsDailyJob>,
)
