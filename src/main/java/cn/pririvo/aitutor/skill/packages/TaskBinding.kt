package cn.pririvo.aitutor.skill.packages

import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.api.TaskKey

/** 一个任务键到 Skill 的绑定。 */
data class TaskBinding(val key: TaskKey, val skill: SkillRef)
