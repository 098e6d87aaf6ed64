/*
 * Chat selection: the chosen task, its parent task and the response kind.
 */
package cn.pririvo.aitutor.learning

data class ChatSessionSelection(
    val taskId: String? = null,
    val parentTaskId: String? = null,
    val response: String = "MESSAGE",
)
