package cn.pririvo.aitutor.learning

/**
 * Holds a tag string together with the label text shown for it.
 */
data class QuickEntry(val tag: String, val label: String)
