/*
 * Has the same fields as ModelsRatePlanInput but is a separate type; effective_at may be left out
 * and then defaults to null.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsRatePlanInputInput(
    val config_id: String,
    val kind: String,
    val currency: String,
    val schedule: RateplanSchedule,
    val rates: List<RateplanRate>?,
    val effective_at: String? = null,
)
