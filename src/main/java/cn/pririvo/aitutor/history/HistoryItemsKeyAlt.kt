package cn.pririvo.aitutor.history

import cn.pririvo.aitutor.core.history.ConversationSummary

// Maps a list index to the key of the item at that index.
internal fun HistoryItemsKeyAlt(
    key: (ConversationSummary) -> Any,
    items: List<ConversationSummary>,
): (Int) -> Any = { index -> key(items[index]) }
