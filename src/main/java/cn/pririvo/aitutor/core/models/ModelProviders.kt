package cn.pririvo.aitutor.core.models

/**
 * ModelProviders is the catalog of known OpenAI-Chat-Completions compatible vendors.
 */
object ModelProviders {

    /**
     * Each id must be unique, because byId returns the first match and a later entry with the same
     * id could never be found. Of these presets, only doubao requiresEndpointId.
     */
    val presets: List<ModelProvider> = listOf(
        ModelProvider(
            id = "deepseek",
            label = "DeepSeek",
            endpoint = "https://api.deepseek.com/v1",
            defaultModel = "deepseek-chat",
            protocol = Protocol.CHAT_COMPLETIONS,
            requiresEndpointId = false,
            helpAnchor = "configure-ai-deepseek"
        ),
        ModelProvider(
            id = "doubao",
            label = "豆包（火山方舟）",
            endpoint = "https://ark.cn-beijing.volces.com/api/v3",
            // No default model: the user fills in their own model identifier.
            defaultModel = "",
            protocol = Protocol.CHAT_COMPLETIONS,
            requiresEndpointId = true,
            helpAnchor = "configure-ai-doubao"
        ),
        ModelProvider(
            id = "qwen",
            label = "通义千问（阿里云百炼）",
            endpoint = "https://dashscope.aliyuncs.com/compatible-mode/v1",
            defaultModel = "qwen-plus",
            protocol = Protocol.CHAT_COMPLETIONS,
            requiresEndpointId = false,
            helpAnchor = "configure-ai-qwen"
        )
    )

    /**
     * Returns null for an unknown id, including an empty one.
     */
    fun byId(id: String): ModelProvider? = presets.firstOrNull { it.id == id }
}
