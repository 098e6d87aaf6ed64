package cn.pririvo.aitutor.review

/**
 * Equality compares both labelKey and tag.
 */
private data class ReviewPage(val labelKey: String, val tag: String)
