/*
 * Immutable record tying a job_id to a difference_id for one account and business, with
 * reason_code, state and an is_test flag.
 */
package cn.pririvo.aitutor.service.generated

data class PaymentsDailyWorkItem(
    val id: String,
    val job_id: String,
    val difference_id: String,
    val account_id: String,
    val business_id: String,
    val reason_code: String,
    val state: String,
    val is_test: Boolean,
    val created_at: String
)
