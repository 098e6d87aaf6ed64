package cn.pririvo.aitutor.models

import cn.pririvo.aitutor.core.models.ModelConfig

/**
 * 一次探测的凭据快照：配置 + 取快照时的态势修订号。
 */
data class ProbeTicket(val config: ModelConfig, val revision: Long)
