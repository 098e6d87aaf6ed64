/*
 * Takes frames, then builds a reply with finish and reports retained size.
 */
package cn.pririvo.aitutor.core.models

interface StreamAssembler {
    fun accept(frame: String)
    @Throws(ModelFailure::class)
    fun finish(): ModelReply
    fun retained(): Int
    fun visibleText(): String? = null
}
