/*
 * Validates a review teaching draft and throws at the first broken rule. It requires every section
 * that PublicationGuard lists for review, then reads the practices array and groups its items by
 * setIndex. For each item it checks the variation, minutes, knowledge ids, decoded stem and answer
 * blocks, and rubric. Each set is finally reduced to its number-masked stems, so sets that differ
 * only in numbers are rejected.
 */
package cn.pririvo.aitutor.core.review

import cn.pririvo.aitutor.core.tutoring.decodeBlocks
import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.flows.PublicationGuard
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object ReviewDrafts {
    fun check(draft: TeachingDraft, setCount: Int, perSet: Int, knowledge: Set<String>) {
        require(setCount >= 3 && perSet > 0)
        PublicationGuard.reviewSections.forEach { require(!draft.sections[it].isNullOrEmpty()) }
        val items = requireNotNull(draft.data["practices"]).jsonArray.map { it.jsonObject }
        require(items.size == setCount * perSet)
        val structures = (0 until setCount).map { set ->
            val group = items.filter { it.getValue("setIndex").jsonPrimitive.int == set }
            // Together with the total-count check, this means no item can carry a setIndex outside
            // 0 until setCount.
            require(group.size == perSet)
            group.forEach {
                require(it.getValue("variation").jsonPrimitive.content.isNotBlank())
                require(it.getValue("estimatedMinutes").jsonPrimitive.int > 0)
                val ids = it.getValue("knowledgeIds").jsonArray
                require(ids.isNotEmpty() && ids.all { id -> knowledge.contains(id.jsonPrimitive.content) })
                require(decodeBlocks(it.getValue("stem")).isNotEmpty())
                require(decodeBlocks(it.getValue("answer")).isNotEmpty())
                require(it.getValue("rubric").jsonObject.isNotEmpty())
            }
            // Mask numbers (ASCII and full-width) so sets differing only in numeric values compare equal
            group.map {
                it.getValue("stem").toString().replace(Regex("[0-9０-９]+(?:[.．][0-9０-９]+)?"), "#")
            }.toSet()
        }
        // Each set is compared as an unordered set of masked stems, so reordering the items in a
        // set does not make it distinct.
        require(structures.distinct().size == setCount) { "Sets must differ beyond numeric substitutions" }
    }
}
