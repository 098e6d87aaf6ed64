/*
 * Result of evaluating a claim: a BigDecimal, or Undefined, which later operations pass on.
 */
package cn.pririvo.aitutor.core.tutoring

import java.math.BigDecimal

internal sealed interface ClaimValue {
    data class Defined(val value: BigDecimal) : ClaimValue
    data object Undefined : ClaimValue
}
