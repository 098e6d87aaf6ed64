package cn.pririvo.aitutor.service.generated

/**
 * Pairs a TutoringRun with a TutoringDelivery that may be null.
 */
data class RunView(
    val run: TutoringRun,
    val delivery: TutoringDelivery?,
)
