package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.AppGraph

/**
 * Knowledge ids the review tool has display names for.
 */
fun reviewableKnowledge(graph: AppGraph, workspaceId: String): Set<String> =
    graph.reviews(workspaceId).options().knowledgeNames.keys
