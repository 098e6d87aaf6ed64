/*
 * Describes a rate plan for one config; rates may be null, and effective_at defaults to null when
 * omitted.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsRatePlanInput(
    val config_id: String,
    val kind: String,
    val currency: String,
    val schedule: RateplanSchedule,
    val rates: List<RateplanRate>?,
    val effective_at: String? = null,
)
