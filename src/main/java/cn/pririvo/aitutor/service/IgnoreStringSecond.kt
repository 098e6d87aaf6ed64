/*
 * Same no-op string handler: its argument is ignored and every call yields null.
 */
package cn.pririvo.aitutor.service

internal object IgnoreStringSecond : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
