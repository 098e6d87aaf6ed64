package cn.pririvo.aitutor.service.generated

/**
 * 评测请求的输入正文。
 */
data class EvaluationRequestInput(
    val model_config_id: String,
    val suite_id: String,
    val budget_micro: String,
    val currency: String
)
