/*
 * Immutable snapshot of the chat input: draft text, attachment ids, optional activity.
 */
package cn.pririvo.aitutor.learning

data class ChatComposerState(
    val text: String = "",
    val assetIds: List<String> = emptyList(),
    val activityId: String? = null,
)
