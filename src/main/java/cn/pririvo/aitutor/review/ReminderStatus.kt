/*
 * Reminder states that ReviewReminder.status picks in precedence order.
 */
package cn.pririvo.aitutor.review

enum class ReminderStatus { NOT_ENABLED, PERMISSION_DENIED, SCHEDULED }
