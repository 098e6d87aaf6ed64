/*
 * Single-field value object carrying a state string; equality compares that string only.
 */
package cn.pririvo.aitutor.service.generated

data class TicketStateInput(
    val state: String,
)
