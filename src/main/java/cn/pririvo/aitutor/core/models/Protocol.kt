/*
 * Serializable protocol choice; reasoning helpers map each value to its parameter key.
 */
package cn.pririvo.aitutor.core.models

import kotlinx.serialization.Serializable

@Serializable
enum class Protocol { CHAT_COMPLETIONS, RESPONSES }
