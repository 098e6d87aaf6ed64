/*
 * Holds one tutoring task: its workspace, intent, optional topic record and parent task, profile
 * record, skill, flow state, status and optional request id.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.FlowState
import cn.pririvo.aitutor.skill.api.SkillRef

data class LearningTask(
    val id:String,
    val workspaceId:String,
    val intent:StudyIntent,
    val topicRef:RecordRef?,
    val parentTaskId:String?,
    val profileRef:RecordRef,
    val skill:SkillRef,
    val state:FlowState,
    val status:TaskStatus,
    val requestId:String?=null,
)
