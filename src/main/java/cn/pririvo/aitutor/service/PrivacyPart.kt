/*
 * Holds one part's number, its sha256 string and a byte count.
 */
package cn.pririvo.aitutor.service

data class PrivacyPart(val number: Int, val sha256: String, val bytes: Long)
