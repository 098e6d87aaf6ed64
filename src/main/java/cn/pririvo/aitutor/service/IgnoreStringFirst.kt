/*
 * Function object that accepts any string and always returns null, discarding its input.
 */
package cn.pririvo.aitutor.service

internal object IgnoreStringFirst : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
