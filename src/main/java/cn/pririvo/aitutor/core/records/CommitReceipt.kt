/*
 * Holds a list of record refs together with a boolean created flag.
 */
package cn.pririvo.aitutor.core.records

data class CommitReceipt(val refs: List<RecordRef>, val created: Boolean)
