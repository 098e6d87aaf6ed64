package cn.pririvo.aitutor.skill.packages

import cn.pririvo.aitutor.skill.flows.FlowDefinition
import cn.pririvo.aitutor.skill.flows.ScopeRules
import kotlinx.serialization.json.JsonObject

/**
 * 教学语义内容。
 *
 *  - [flows]/[scopes]/[templates]：流程定义、范围规则与模板。
 *  - [subjectIds]：所含科目 id 集合。
 *  - [recognitionInstruction]：识图指令，可缺省。
 *  - [policy]：教学策略。
 */
data class TeachingBundle(
    val flows: Map<String, FlowDefinition>,
    val scopes: Map<String, ScopeRules>,
    val templates: JsonObject,
    val subjectIds: Set<String>,
    val policy: TeachingPolicy,
    val resources: Map<String, String> = emptyMap(),
    val guidance: GuidancePolicy? = null,
    val recognitionInstruction: String? = null,
    val specialists: SpecialistCatalog? = null,
)
