/*
 * Result of duePrompt: a formatted title, leading knowledge names, and whether the merged wording
 * was chosen.
 */
package cn.pririvo.aitutor.review

data class DuePrompt(val title: String, val names: List<String>, val merged: Boolean)
