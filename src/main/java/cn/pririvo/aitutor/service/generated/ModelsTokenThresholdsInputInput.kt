/*
 * Holds an expected version string plus initial and retry Long values for routing and
 * verification.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsTokenThresholdsInputInput(
    val expected_version: String,
    val routing_initial: Long,
    val routing_retry: Long,
    val verification_initial: Long,
    val verification_retry: Long,
)
