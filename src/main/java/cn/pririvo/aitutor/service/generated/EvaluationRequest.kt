package cn.pririvo.aitutor.service.generated

/**
 * 评测请求载荷。
 */
data class EvaluationRequest(
    val model_config_id: String,
    val suite_id: String,
    val budget_micro: String,
    val currency: String
)
