/*
 * Pairs a configuration id with the revision number it was issued for.
 */
package cn.pririvo.aitutor.models

data class DiscoveryTicket(
    val configId: String,
    val revision: Long,
)
