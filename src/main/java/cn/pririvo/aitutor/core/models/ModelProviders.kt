package cn.pririvo.aitutor.core.models

/**
 * ModelProviders is the catalog of known OpenAI-Chat-Completions compatible vendors.
 */
object ModelProviders {

    /**
     * Each id must be unique, because byId returns the first match and a later entry with the same
     * id could never be found. Of these presets, only doubao is paperCapable.
     */
    val presets: List<ModelProvider> = listOf(
        ModelProvider(
            id = "deepseek",
            displayName = "DeepSeek",
            endpoint = "https://api.deepseek.com/v1",
            suggestedModel = "deepseek-chat",
            protocol = Protocol.CHAT_COMPLETIONS,
            paperCapable = false,
            setupGuideId = "configure-ai-deepseek"
        ),
        ModelProvider(
            id = "doubao",
            displayName = "豆包（火山方舟）",
            endpoint = "https://ark.cn-beijing.volces.com/api/v3",
            // No default model: the user fills in their own model identifier.
            suggestedModel = "",
            protocol = Protocol.CHAT_COMPLETIONS,
            paperCapable = true,
            setupGuideId = "configure-ai-doubao"
        ),
        ModelProvider(
            id = "qwen",
            displayName = "通义千问（阿里云百炼）",
            endpoint = "https://dashscope.aliyuncs.com/compatible-mode/v1",
            suggestedModel = "qwen-plus",
            protocol = Protocol.CHAT_COMPLETIONS,
            paperCapable = false,
            setupGuideId = "configure-ai-qwen"
        )
    )

    /**
     * Returns null for an unknown id, including an empty one.
     */
    fun byId(id: String): ModelProvider? = presets.firstOrNull { it.id == id }
}
