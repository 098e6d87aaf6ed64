/*
 * Plain result holder with repaired and pending counts plus failure messages.
 */
package cn.pririvo.aitutor.core.records

data class RecoveryReport(
    val repaired: Int,
    val pending: Int,
    val failures: List<String>,
)
