/*
 * Same two required string fields as PaymentsResolveDailyInput, yet a distinct type.
 */
package cn.pririvo.aitutor.service.generated

data class PaymentsResolveDailyInputInput(
    val reference_id: String,
    val reason: String,
)
