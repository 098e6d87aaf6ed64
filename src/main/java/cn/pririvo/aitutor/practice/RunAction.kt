/*
 * Awaits the given suspending block in the caller's coroutine, adding nothing.
 */
package cn.pririvo.aitutor.practice

suspend fun runAction(block: suspend () -> Unit) {
    block()
}
