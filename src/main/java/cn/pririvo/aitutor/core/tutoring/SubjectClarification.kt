/*
 * Argument error whose message asks the user to settle the subject.
 */
package cn.pririvo.aitutor.core.tutoring

class SubjectClarification(message: String) : IllegalArgumentException(message)
