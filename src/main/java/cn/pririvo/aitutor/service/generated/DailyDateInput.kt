/*
 * Carries one required bill_date string, with no format check here.
 */
package cn.pririvo.aitutor.service.generated

data class DailyDateInput(
    val bill_date: String,
)
