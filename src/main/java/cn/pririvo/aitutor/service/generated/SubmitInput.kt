/*
 * Wraps a single answers string, which must not be null.
 */
package cn.pririvo.aitutor.service.generated

data class SubmitInput(
    val answers: String
)
