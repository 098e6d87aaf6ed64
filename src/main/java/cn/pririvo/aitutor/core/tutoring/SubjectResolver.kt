/*
 * Turns free-text subject input into exactly one catalog subject id for a stage. The catalog is
 * parsed from the bundle's subject-catalog.json resource on every call. Entries are first matched
 * by name, then kept only if they list the stage, and their ids are deduplicated. Any result other
 * than a single id throws SubjectClarification, and its message explains which step failed.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.skill.api.Stage
import cn.pririvo.aitutor.skill.packages.TeachingBundle
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SubjectResolver {
    fun resolve(value: String, stage: Stage, bundle: TeachingBundle): String {
        val input = value.trim()
        val catalog = Json.parseToJsonElement(bundle.resources.getValue("subject-catalog.json")).jsonObject
        val subjects = catalog.getValue("subjects").jsonArray.map { it.jsonObject }
        val matches = subjects.filter { subject ->
            val id = subject.getValue("id").jsonPrimitive.content
            val name = subject.getValue("name").jsonPrimitive.content
            // An input matches an entry by its id, its full name, or any trimmed slash-separated
            // part of the name. For example, "Physics" matches the name "Science / Physics".
            input == id || input == name || input in name.split('/').map { it.trim() }
        }
        val stageSubjects = matches.filter { subject ->
            subject.getValue("stages").jsonArray.any { it.jsonPrimitive.content == stage.name.lowercase() }
        }
        val ids = stageSubjects.map { it.getValue("id").jsonPrimitive.content }.distinct()
        return ids.singleOrNull() ?: throw SubjectClarification(
            when {
                ids.size > 1 -> "科目“$input”对应多个教学科目，请确认后选择明确科目新建任务。"
                matches.isNotEmpty() -> "当前学段不支持科目“$input”，请核对学段和科目后新建任务。"
                else -> "无法识别档案科目“$input”，请按教学目录确认科目后新建任务。"
            },
        )
    }
}
