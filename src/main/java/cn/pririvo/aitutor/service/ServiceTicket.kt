/*
 * Immutable data holder for a service ticket and its message texts.
 */
package cn.pririvo.aitutor.service

data class ServiceTicket(
    val id: String,
    val subject: String,
    val state: String,
    val messages: List<String> = emptyList(),
)
