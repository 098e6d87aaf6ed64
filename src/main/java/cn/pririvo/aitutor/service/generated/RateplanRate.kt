/*
 * Holds one period's input, cache and output rates as strings, with an optional price id.
 */
package cn.pririvo.aitutor.service.generated

data class RateplanRate(
    val period: String,
    val input_rate: String,
    val cache_rate: String,
    val output_rate: String,
    val price_id: String? = null,
)
