package cn.pririvo.aitutor.history

import cn.pririvo.aitutor.core.history.ConversationSummary

// Maps a list index to the content type of the item at that index.
internal fun HistoryItemsContentType(
    contentType: (ConversationSummary) -> Any?,
    items: List<ConversationSummary>,
): (Int) -> Any? = { index -> contentType(items[index]) }
