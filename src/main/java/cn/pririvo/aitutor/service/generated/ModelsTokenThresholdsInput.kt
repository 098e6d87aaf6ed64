/*
 * Carries the four limits of ModelsTokenThresholds with an expected_version instead of update
 * metadata.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsTokenThresholdsInput(
    val expected_version: String,
    val routing_initial: Long,
    val routing_retry: Long,
    val verification_initial: Long,
    val verification_retry: Long,
)
