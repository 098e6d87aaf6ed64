/*
 * The points one question earned, with an optional explanation that defaults to empty.
 */
package cn.pririvo.aitutor.exam

data class ExamMark(val questionId: String, val points: Int, val explanation: String = "")
