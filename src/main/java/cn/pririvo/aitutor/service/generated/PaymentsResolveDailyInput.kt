/*
 * Pairs a reference_id with a reason; both fields are required.
 */
package cn.pririvo.aitutor.service.generated

data class PaymentsResolveDailyInput(
    val reference_id: String,
    val reason: String,
)
