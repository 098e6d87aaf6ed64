package cn.pririvo.aitutor.review

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.review.DueKnowledge
import java.time.OffsetDateTime

/**
 * The title counts every due item, but at most two labels are shown; an empty list still uses the
 * title key, with n = 0.
 */
fun duePrompt(
    copy: UiCopy,
    due: List<DueKnowledge>,
    names: Map<String, String>,
): DuePrompt {
    // The merged wording is used only when every due item was last left unresolved.
    val unresolvedOnly = due.isNotEmpty() && due.all { it.lastOutcome == WRONG }
    val key = if (unresolvedOnly) "shell.dueToast.merged" else "shell.dueToast.title"
    return DuePrompt(
        copy.format(key, "n" to due.size.toString()),
        due.map { label(it.knowledgeId, names) }.take(2),
        unresolvedOnly,
    )
}

fun notificationTitle(copy: UiCopy, dueCount: Int): String =
    copy.format("notify.reminder.title", "n" to dueCount.toString())

fun notificationBody(copy: UiCopy, due: List<DueKnowledge>, names: Map<String, String>): String =
    copy.format("notify.body", "names" to due.take(3).joinToString("、") { label(it.knowledgeId, names) })

fun notificationChannelName(copy: UiCopy): String = copy.get("notify.channel")

fun reminderDiagnostic(copy: UiCopy, status: ReminderStatus, dueCount: Int, lastCheck: OffsetDateTime?): String =
    when (status) {
        ReminderStatus.NOT_ENABLED -> copy.get("notify.diagnostic.notEnabled")
        ReminderStatus.PERMISSION_DENIED -> copy.get("notify.diagnostic.permissionDenied")
        ReminderStatus.SCHEDULED -> if (lastCheck == null) {
            copy.format("notify.diagnostic.scheduled", "n" to dueCount.toString())
        } else {
            // Shows only the calendar date of the last check, taken in lastCheck's own offset.
            copy.format("notify.diagnostic.scheduledChecked", "d" to lastCheck.toLocalDate().toString(), "n" to dueCount.toString())
        }
    }

// Falls back to the last segment of the dotted knowledge id when no display name is known.
private fun label(knowledgeId: String, names: Map<String, String>): String =
    names[knowledgeId] ?: knowledgeId.substringAfterLast('.')

/**
 * This must match the "UNRESOLVED" level string that reviewRowKind maps to ReviewRowKind.WRONG.
 */
private const val WRONG = "UNRESOLVED"
const val EXTRA_OPEN_TAB = "cn.pririvo.aitutor.OPEN_TAB"
const val TAB_REVIEW = "REVIEW"
