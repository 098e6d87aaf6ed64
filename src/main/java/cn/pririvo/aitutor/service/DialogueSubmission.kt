/*
 * Pairs a question string with an attempt string as one immutable value.
 */
package cn.pririvo.aitutor.service

data class DialogueSubmission(val question: String, val attempt: String)
