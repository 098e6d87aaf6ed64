/*
 * The actions a chat suggestion can carry. Fill is the only one.
 */
package cn.pririvo.aitutor.learning

enum class ChatSuggestionAction { Fill }
