/*
 * Turns integer strings into decimals. format shifts four places and strips zeros, so "12500"
 * gives "1.25". yuan shifts two, so "150" gives "1.50". Unparsable input gives a dash.
 */
package cn.pririvo.aitutor.service

import java.math.BigDecimal
import java.math.BigInteger

object MicroPoints {
    fun format(value: String): String = runCatching {
        BigDecimal(BigInteger(value), 4).stripTrailingZeros().toPlainString()
    }.getOrDefault("—")

    fun yuan(cents: String): String = runCatching {
        BigDecimal(BigInteger(cents), 2).toPlainString()
    }.getOrDefault("—")
}
