/*
 * Converts raw integer amounts into whole points using exact BigInteger arithmetic.
 */
package cn.pririvo.aitutor.service

object WholePoints{
// Raw amounts count 10,000 units per whole point.
private val quantum=java.math.BigInteger.valueOf(10_000)
/**
 * Division truncates, so 25000 gives 2.
 */
fun available(raw:String):String=java.math.BigInteger(raw).divide(quantum).toString()
fun hasLegacyRemainder(raw:String):Boolean=java.math.BigInteger(raw).remainder(quantum)!=java.math.BigInteger.ZERO
fun charge(raw:String,roundingQuantum:String):String{
// Parsing comes first, so a non-numeric raw amount throws before the quantum is checked.
val amount=java.math.BigInteger(raw)
require(roundingQuantum in setOf("1","10000")){"INVALID_ROUNDING_QUANTUM"}
if(roundingQuantum=="1")return MicroPoints.format(raw)
// For example, 30000 charges 3, but 30001 fails with NONINTEGRAL_POINT_CHARGE.
require(amount.remainder(quantum)==java.math.BigInteger.ZERO){"NONINTEGRAL_POINT_CHARGE"}
return amount.divide(quantum).toString()}
}
