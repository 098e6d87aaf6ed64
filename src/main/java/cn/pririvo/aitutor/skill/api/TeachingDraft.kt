/*
 * Teaching draft holding a mode, ordered blocks, named block sections, concept and method ids,
 * JSON data and a completion-request flag.
 */
package cn.pririvo.aitutor.skill.api

import kotlinx.serialization.json.JsonObject

data class TeachingDraft(
    val mode: Mode,
    val blocks: List<ContentBlock>,
    val sections: Map<String, List<ContentBlock>>,
    val conceptIds: List<String>,
    val methodIds: List<String>,
    val data: JsonObject,
    val requestedCompletion: Boolean,
)
