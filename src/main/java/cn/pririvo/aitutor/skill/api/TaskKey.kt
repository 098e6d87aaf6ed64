/*
 * Composite key of workspace and task ids; data-class equals and hashCode compare both.
 */
package cn.pririvo.aitutor.skill.api

data class TaskKey(val workspaceId: String, val taskId: String)
