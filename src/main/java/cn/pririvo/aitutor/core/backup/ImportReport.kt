/*
 * Holds the new workspace's id together with a list of warning messages.
 */
package cn.pririvo.aitutor.core.backup

data class ImportReport(val newWorkspaceId: String, val warnings: List<String>)
