/*
 * Holds a practice item with its stem and answer as ContentBlock lists, plus knowledge ids and a
 * JSON rubric object.
 */
package cn.pririvo.aitutor.core.practice

import cn.pririvo.aitutor.skill.api.ContentBlock
import kotlinx.serialization.json.JsonObject

data class PracticeDraft(
    val id: String,
    val stem: List<ContentBlock>,
    val knowledgeIds: List<String>,
    val answer: List<ContentBlock>,
    val rubric: JsonObject,
)
