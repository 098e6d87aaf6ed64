/*
 * A verification outcome with its issue list; basis defaults to an empty string.
 */
package cn.pririvo.aitutor.core.tutoring

data class VerificationReport(val status: VerificationStatus, val issues: List<String>, val basis: String = "")
