/*
 * Gives the taskId of the workspace's first listed conversation, or null when it lists none.
 */
package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.history.ConversationList

private suspend fun workspaceTaskId(model: LearningViewModel): String? =
    ConversationList(model.graph.records).all(model.workspaceId).firstOrNull()?.taskId
