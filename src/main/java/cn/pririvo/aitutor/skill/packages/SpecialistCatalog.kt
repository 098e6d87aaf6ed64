/*
 * Validates a strict JSON specialist catalog against a stage-to-subject map and builds the
 * profiles plus a routing instruction. load checks each entry in order and calls read for its
 * resource. It then applies the catalog-wide rules and reads the common resource last. Lookups
 * filter profiles by their stage sets.
 */
package cn.pririvo.aitutor.skill.packages

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class SpecialistCatalog(
    val profiles: List<SpecialistProfile>,
    val routingInstruction: String,
) {
    /** 返回在给定阶段可用的专家。 */
    fun available(stage: String): List<SpecialistProfile> = profiles.filter { stage in it.stages }

    /** 返回给定阶段下唯一匹配 id 的专家；不存在或不唯一时失败。 */
    fun requireProfile(id: String, stage: String): SpecialistProfile =
        available(stage).singleOrNull { it.id == id } ?: error("UNSUPPORTED_SPECIALIST")

    companion object {
        /**
         * 解析专家目录并逐一读取其引用的专家资源。
         * @param raw `specialists.json` 的严格 JSON 根对象。
         * @param subjectStages `stage -> subjectIds` 映射。
         * @param read 读取 bundle 中某个专家资源。
         * @throws IllegalArgumentException 结构、命名、阶段/专家映射或资源集合不合法。
         */
        fun load(
            raw: JsonObject,
            subjectStages: Map<String, Set<String>>,
            read: (String) -> Unit,
        ): SpecialistCatalog {
            // Key sets must match exactly, so a missing field and any extra field are both
            // rejected.
            require(raw.keys == setOf("formatVersion", "routingInstruction", "profiles"))
            require(raw.getValue("formatVersion").jsonPrimitive.int == 1)
            val instruction = raw.getValue("routingInstruction").jsonPrimitive.content
            require(instruction.isNotBlank() && instruction.length <= 16_000)
            val profiles = raw.getValue("profiles").jsonArray.map { entry ->
                val value = entry.jsonObject
                require(value.keys == setOf("id", "subjectId", "name", "stages", "resource"))
                val id = value.getValue("id").jsonPrimitive.requireText()
                val subjectId = value.getValue("subjectId").jsonPrimitive.requireText()
                val stages = value.getValue("stages").jsonArray.map { it.jsonPrimitive.content }.toSet()
                require(id.matches(Regex("[a-z]+(?:-[a-z]+)*")))
                // Every stage must exist in subjectStages and list this subjectId. For example,
                // stages ["primary"] with subjectId "math" passes only if subjectStages["primary"]
                // contains "math".
                require(stages.isNotEmpty() && stages.all { subjectStages[it]?.contains(subjectId) == true })
                val resource = value.getValue("resource").jsonPrimitive.requireText()
                // The path is fixed by the id, so id "algebra-tutor" must name
                // "teachers/algebra-tutor.md".
                require(resource == "teachers/$id.md")
                // read runs while entries are still being parsed, so a later failure can come
                // after earlier resources were already read.
                read(resource)
                SpecialistProfile(
                    id,
                    subjectId,
                    value.getValue("name").jsonPrimitive.requireText(),
                    stages,
                    resource,
                )
            }
            require(profiles.isNotEmpty())
            require(profiles.map { it.id }.distinct().size == profiles.size)
            // The profiles' subjects must equal all subjects in subjectStages, so each listed
            // subject needs at least one specialist.
            require(profiles.map { it.subjectId }.toSet() == subjectStages.values.flatten().toSet())
            read("teachers/common.md")
            return SpecialistCatalog(profiles, instruction)
        }

        // Only accepts string primitives with non-blank content. A number, boolean, null or
        // whitespace-only string fails require.
        private fun JsonElement.requireText(): String {
            val primitive = jsonPrimitive
            require(primitive.isString)
            val text = primitive.content
            require(text.isNotBlank())
            return text
        }
    }
}
