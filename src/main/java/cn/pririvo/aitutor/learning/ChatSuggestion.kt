/*
 * Pairs a tag and a key with the action the suggestion carries.
 */
package cn.pririvo.aitutor.learning

data class ChatSuggestion(
    val tag: String,
    val key: String,
    val action: ChatSuggestionAction,
)
