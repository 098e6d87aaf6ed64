/*
 * Functional interface whose single no-argument callback, beforePublish, returns nothing.
 */
package cn.pririvo.aitutor.core.backup

fun interface ImportFaults {
    fun beforePublish()
}
