/*
 * Immutable record of one server event: sequence number, type and data.
 */
package cn.pririvo.aitutor.service

data class ServerEvent(
    val sequence: Long,
    val type: String,
    val data: String
)
