/*
 * Transport-neutral request: body holds JSON text, and bytes holds a raw payload.
 */
package cn.pririvo.aitutor.service

data class ApiRequest(
    val method: String,
    val path: String,
    val body: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val bytes: ByteArray? = null,
)
