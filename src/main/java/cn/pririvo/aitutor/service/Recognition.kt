/*
 * Immutable value pairing an id with text and an optional state string.
 */
package cn.pririvo.aitutor.service

data class Recognition(
    val id: String,
    val text: String,
    val state: String = "",
)
