/*
 * Pairs a weekday window and a weekend window into one immutable schedule.
 */
package cn.pririvo.aitutor.service.generated

data class RateplanSchedule(
    val weekday: RateplanWindow,
    val weekend: RateplanWindow,
)
