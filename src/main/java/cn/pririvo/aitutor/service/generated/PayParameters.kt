/*
 * Carries one required order string as payment parameters.
 */
package cn.pririvo.aitutor.service.generated

data class PayParameters(
  val order_string: String
)
