/*
 * Carries an image as a base64 string together with its MIME type.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsImage(
    val base64: String,
    val mimeType: String
)
