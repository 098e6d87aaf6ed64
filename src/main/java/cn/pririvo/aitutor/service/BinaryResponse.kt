/*
 * Downloaded payload with its status and MIME type, left unparsed as bytes.
 */
package cn.pririvo.aitutor.service

data class BinaryResponse(val status: Int, val mime: String, val bytes: ByteArray)
