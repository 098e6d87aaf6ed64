/*
 * Immutable value pairing an id with a state; equality compares both fields.
 */
package cn.pririvo.aitutor.service

data class RenderItem(
    val id: String,
    val state: String,
)
