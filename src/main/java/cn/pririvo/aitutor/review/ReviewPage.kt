/*
 * Pairs a page's copy label key with its tag.
 */
package cn.pririvo.aitutor.review

internal data class ReviewPage(val labelKey: String, val tag: String)
