/*
 * Wraps a single status string as the whole health payload, with no other fields.
 */
package cn.pririvo.aitutor.service.generated

data class Health(
    val status: String
)
