/*
 * Separates permission checks, posting and daily-check enqueueing so ReviewReminder can swap in
 * another implementation.
 */
package cn.pririvo.aitutor.review

/** 通知发送与每日检查入队的接口。 */
interface ReminderToggler {
    /** 是否允许发送通知。 */
    fun permitted(): Boolean
    fun post(title: String, body: String)
    fun enqueueDailyCheck(workspaceId: String)
}
