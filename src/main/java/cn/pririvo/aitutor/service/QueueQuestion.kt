/*
 * Pairs a question's text with the id of its task.
 */
package cn.pririvo.aitutor.service

data class QueueQuestion(val taskId: String, val text: String)
