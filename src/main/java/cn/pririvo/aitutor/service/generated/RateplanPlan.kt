/*
 * Holds one rate plan as plain values: currency, schedule, a nullable rate list, and creation and
 * optional publication details.
 */
package cn.pririvo.aitutor.service.generated

data class RateplanPlan(
    val id: String,
    val config_id: String,
    val kind: String,
    val currency: String,
    val schedule: RateplanSchedule,
    val rates: List<RateplanRate>?,
    val effective_at: String,
    val created_by: String,
    val created_at: String,
    val published_by: String? = null,
    val published_at: String? = null,
)
