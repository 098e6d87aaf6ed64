/*
 * Wraps an error map whose keys are strings and whose values are untyped but non-null.
 */
package cn.pririvo.aitutor.service.generated

data class Error(
    val error: Map<String, Any>,
)
