package cn.pririvo.aitutor.history

// Default content type for history list items: none.
internal val HistoryItemsDefaultKey: (Any?) -> Nothing? = { null }
