package cn.pririvo.aitutor.navigation

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.models.ModelCatalog
import cn.pririvo.aitutor.core.models.ModelConfig

/** 通过 AppGraph 提供的发现函数获取模型目录。 */
internal suspend fun discoverModelCatalog(graph: AppGraph, config: ModelConfig): ModelCatalog =
    graph.discoverModels(config)
