/*
 * Serializable pair of a payload string and its sha256 value.
 */
package cn.pririvo.aitutor.skill.packages

import kotlinx.serialization.Serializable

@Serializable
internal data class Envelope(val payload: String, val sha256: String)
