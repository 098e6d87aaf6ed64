/*
 * Builds status labels for photo pages and decides whether a page counts as confirmed. A page is
 * confirmed when its own record is, or when some confirmed source record lists a matching page.
 */
package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.records.RecordEnvelope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * order is zero-based, so order 0 is shown as page "1".
 */
fun pageKindLabel(copy: UiCopy, order: Int): String =
    copy.format("capture.page", "n" to (order + 1).toString())

fun photoBlockLabel(
    copy: UiCopy,
    pageIndex: Int,
    pageCount: Int,
    confirmed: Boolean
): String {
    val status = copy.get(if (confirmed) "chat.photo.confirmed" else "chat.photo.pending")
    // With zero or one page, only the status is shown and no page number is added.
    if (pageCount <= 1) return status
    return pageKindLabel(copy, pageIndex) + " · " + status
}

fun photoPageIsConfirmed(
    record: RecordEnvelope,
    page: PhotoPage,
    sources: List<RecordEnvelope>
): Boolean {
    if (record.payload["confirmed"] == JsonPrimitive(true)) return true
    // Only confirmed sources count. A page matches when either its original id or its selected id
    // equals that of a listed page.
    return sources.any { source ->
        if (source.payload["confirmed"] != JsonPrimitive(true)) {
            return@any false
        }
        pagesOf(source).any { confirmedPage ->
            confirmedPage.original.id == page.original.id ||
                confirmedPage.selected.id == page.selected.id
        }
    }
}

/**
 * A missing pages field, or one that fails to decode, gives an empty list, and such a source then
 * matches nothing.
 */
private fun pagesOf(record: RecordEnvelope): List<PhotoPage> =
    record.payload["pages"]?.let {
        runCatching<List<PhotoPage>> { Json.decodeFromJsonElement(it) }.getOrNull()
    }.orEmpty()
