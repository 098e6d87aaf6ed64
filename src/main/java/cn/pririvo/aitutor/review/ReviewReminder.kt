/*
 * Decides when to surface due-review reminders and formats their text. ReviewReminder keeps an
 * on/off switch in the "profiles" preferences, plus per-workspace keys for the last in-app prompt
 * date and the last daily-check time. It queries DueReview with the system zone and the
 * replaceable clock, and the top-level formatters turn the due list into UiCopy text. The
 * replaceable toggler gates posting and scheduling on notification permission.
 */
package cn.pririvo.aitutor.review

import android.content.Context
import android.content.SharedPreferences
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.review.DueKnowledge
import cn.pririvo.aitutor.core.review.DueReview
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * 复习提醒:到期判定(走 `DueReview`) + 每日引导去重(写 "profiles") + 通知分发(设置开关 + 通知权限)。
 */
class ReviewReminder(
    private val context: Context,
    private val records: StudyRepository,
    private val copy: UiCopy,
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
    private val names: (workspaceId: String) -> Map<String, String> = { emptyMap() },
) {

    /** 通知发送与周期检查入队;可替换。 */
    var toggler: ReminderToggler = WorkManagerToggler(context, copy)
    // 可替换的时钟。
    var clock: () -> OffsetDateTime = { OffsetDateTime.now() }

    // A missing key reads as true, so reminders stay on until the user turns them off.
    fun enabled(): Boolean = prefs.getBoolean(ENABLED, true)

    fun setEnabled(value: Boolean) {
        prefs.edit().putBoolean(ENABLED, value).apply()
    }

    /** 按工作区记录的上次引导日期。 */
    fun lastPromptDate(workspaceId: String): String? = prefs.getString(promptKey(workspaceId), null)

    fun markPrompted(workspaceId: String, today: LocalDate) {
        prefs.edit().putString(promptKey(workspaceId), today.toString()).apply()
    }

    /**
     * 今天值得弹的引导,否则 null(已弹过/无到期)。弹出后记下今天日期。
     */
    fun promptFor(workspaceId: String): DuePrompt? {
        val now = clock()
        // Today's date is taken in the same system zone that is passed to DueReview, so the dedup
        // date and the due check agree.
        val today = now.atZoneSameInstant(ZoneId.of(zone())).toLocalDate()
        val shouldPrompt = DueReview.shouldPrompt(lastPromptDate(workspaceId), today)
        if (!shouldPrompt) return null
        val due = DueReview.due(workspaceId, records, zone(), now)
        // Returning before markPrompted means a day with nothing due does not use up that day's
        // prompt.
        if (due.isEmpty()) return null
        val prompt = duePrompt(copy, due, names(workspaceId))
        markPrompted(workspaceId, today)
        return prompt
    }

    /**
     * 有到期时在开关与权限允许下发系统通知。返回到期数。
     */
    fun notifyIfDue(workspaceId: String): Int {
        val due = dueNow(workspaceId)
        if (due.isEmpty()) return 0
        // The due count is returned even when the switch or the permission blocks posting.
        if (enabled() && toggler.permitted()) {
            toggler.post(notificationTitle(copy, due.size), notificationBody(copy, due, names(workspaceId)))
        }
        return due.size
    }

    /**
     * 开关与权限允许时入队每日检查;距上次检查不足 [CHECK_INTERVAL_HOURS] 小时则跳过,[force] 时强制入队。
     */
    fun scheduleDailyCheck(workspaceId: String, force: Boolean = false) {
        if (!enabled() || !toggler.permitted()) return
        val last = lastCheck(workspaceId)
        // Example: the last check was at 10:00 yesterday and it is now 09:00; 10:00 today is after
        // now, so the call skips. At exactly 10:00, isAfter is false and it enqueues. A null or
        // unparsable last check always enqueues.
        if (!force && last != null && last.plusHours(CHECK_INTERVAL_HOURS).isAfter(clock())) return
        toggler.enqueueDailyCheck(workspaceId)
        // The time is stored via OffsetDateTime.toString so lastCheck can parse it back; clock()
        // is read a second time here, and that second reading is what gets saved.
        prefs.edit().putString(checkKey(workspaceId), clock().toString()).apply()
    }

    /** 提醒状态:未开启 / 无通知权限 / 已排程。 */
    fun status(): ReminderStatus = when {
        // The switch is tested first, so a disabled reminder reports NOT_ENABLED whatever the
        // permission.
        !enabled() -> ReminderStatus.NOT_ENABLED
        !toggler.permitted() -> ReminderStatus.PERMISSION_DENIED
        else -> ReminderStatus.SCHEDULED
    }

    /** 诊断文案:状态 + 到期数(仅已排程时统计) + 上次检查时间。 */
    fun diagnostic(workspaceId: String): String {
        val status = status()
        // DueReview is queried only in the scheduled state; the other states report zero.
        val due = if (status == ReminderStatus.SCHEDULED) dueNow(workspaceId).size else 0
        return reminderDiagnostic(copy, status, due, lastCheck(workspaceId))
    }

    /** 当前到期知识点数。 */
    fun dueCount(workspaceId: String): Int = dueNow(workspaceId).size

    private fun dueNow(workspaceId: String): List<DueKnowledge> =
        DueReview.due(workspaceId, records, zone(), clock())

    // 上次检查时间;未记录或无法解析时为 null。
    private fun lastCheck(workspaceId: String): OffsetDateTime? =
        prefs.getString(checkKey(workspaceId), null)?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }

    private fun zone(): String = ZoneId.systemDefault().id

    private fun promptKey(workspaceId: String): String = "$LAST_PROMPT-$workspaceId"

    private fun checkKey(workspaceId: String): String = "$LAST_CHECK-$workspaceId"

    private companion object {
        const val PREFS = "profiles"
        const val ENABLED = "review-notify-enabled"        // 通知开关 key(默认开)
        const val LAST_PROMPT = "lastDuePromptDate"        // 每日引导去重键前缀
        const val LAST_CHECK = "lastDueCheck"              // 上次检查时间键前缀
        const val CHECK_INTERVAL_HOURS = 24L
    }
}

/**
 * Builds the in-app prompt: the title carries the total count, and only the first two due items
 * are named, each through label.
 */
fun duePrompt(
    copy: UiCopy,
    due: List<DueKnowledge>,
    names: Map<String, String>,
): DuePrompt {
    // The merged wording is used only when every due item was last left unresolved.
    val unresolvedOnly = due.isNotEmpty() && due.all { it.lastOutcome == WRONG }
    // Example: with 3 due items that are all UNRESOLVED, the merged key is used with n=3; a single
    // other outcome picks the plain title. The isNotEmpty check matters because all() is true on
    // an empty list.
    val key = if (unresolvedOnly) "shell.dueToast.merged" else "shell.dueToast.title"
    return DuePrompt(
        copy.format(key, "n" to due.size.toString()),
        due.map { label(it.knowledgeId, names) }.take(2),
        unresolvedOnly,
    )
}

fun notificationTitle(copy: UiCopy, dueCount: Int): String =
    copy.format("notify.reminder.title", "n" to dueCount.toString())

/**
 * Names only the first three due items, joined with 、, so five due items still list three names.
 */
fun notificationBody(copy: UiCopy, due: List<DueKnowledge>, names: Map<String, String>): String =
    copy.format("notify.body", "names" to due.take(3).joinToString("、") { label(it.knowledgeId, names) })

fun notificationChannelName(copy: UiCopy): String = copy.get("notify.channel")

fun reminderDiagnostic(copy: UiCopy, status: ReminderStatus, dueCount: Int, lastCheck: OffsetDateTime?): String =
    when (status) {
        ReminderStatus.NOT_ENABLED -> copy.get("notify.diagnostic.notEnabled")
        ReminderStatus.PERMISSION_DENIED -> copy.get("notify.diagnostic.permissionDenied")
        // Without a recorded check the text omits the date; otherwise the date comes from the
        // stored timestamp's own offset, not the device zone.
        ReminderStatus.SCHEDULED -> if (lastCheck == null) {
            copy.format("notify.diagnostic.scheduled", "n" to dueCount.toString())
        } else {
            copy.format("notify.diagnostic.scheduledChecked", "d" to lastCheck.toLocalDate().toString(), "n" to dueCount.toString())
        }
    }

// Falls back to the last segment of the dotted knowledge id when no display name is known.
private fun label(knowledgeId: String, names: Map<String, String>): String =
    names[knowledgeId] ?: knowledgeId.substringAfterLast('.')

/**
 * Compared with DueKnowledge.lastOutcome in duePrompt to choose the merged wording.
 */
private const val WRONG = "UNRESOLVED"
const val EXTRA_OPEN_TAB = "cn.pririvo.aitutor.OPEN_TAB"
const val TAB_REVIEW = "REVIEW"
