package cn.pririvo.aitutor.navigation

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.ProbeReport

/** 按指定角色探测模型配置。 */
internal suspend fun probeModel(graph: AppGraph, config: ModelConfig, role: ModelRole): ProbeReport =
    graph.checkModel(config, role)
