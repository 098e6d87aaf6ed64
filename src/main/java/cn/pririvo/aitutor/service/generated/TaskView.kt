/*
 * Combines one required TutoringTask with nullable lists of TutoringDelivery and LearningRenderJob
 * values.
 */
package cn.pririvo.aitutor.service.generated

data class TaskView(
    val task: TutoringTask,
    val deliveries: List<TutoringDelivery>?,
    val renders: List<LearningRenderJob>?
)
