/*
 * Walks JSON payloads recursively to collect asset ids and record references. It then uses them to
 * grow a user's chosen records into a closed set for export. assets and references both visit
 * every value of every nested object and array. selection reapplies its inclusion rules until a
 * pass adds no new refs, then returns the matching envelopes in the order of all.
 */
package cn.pririvo.aitutor.core.backup

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** 归档内"引用"的机械扫描 —— 纯函数，可单测。 */
object ArchiveLinks {

    /** 这些对象长成 Asset 的样子，其 `id` 才算资产引用（否则 `id` 可能是消息/任务 id）。 */
    private val ASSET_SHAPE_PROBES = setOf("relativePath", "sha256")

    /** 收集 [value] 中所有被引用的资产 id。 */
    fun assets(value: JsonElement): Set<String> {
        val own = when (value) {
            is JsonObject -> setOfNotNull(value["assetId"]?.jsonPrimitive?.contentOrNull)
                .let { refs ->
                    // `id` 仅当对象长成 Asset 的样子（relativePath 和 sha256 同时出现）才算资产引用
                    if (ASSET_SHAPE_PROBES.all { value.containsKey(it) })
                        // {"id":"a1","relativePath":"x","sha256":"h"} yields a1. With only
                        // relativePath present, the id is ignored, while an assetId key counts in
                        // any object.
                        refs + setOfNotNull(value["id"]?.jsonPrimitive?.contentOrNull)
                    else refs
                }
            else -> emptySet()
        }
        val nested = when (value) {
            is JsonObject -> value.values.flatMap { assets(it) }
            is JsonArray -> value.flatMap { assets(it) }
            else -> emptyList()
        }
        return own + nested
    }

    /** 收集 [value] 中所有可解析为 [RecordRef] 的对象键。 */
    fun references(value: JsonElement): Set<RecordRef> {
        val own = if (value is JsonObject) {
            // Any object that decodes as a RecordRef counts, and decode failures are swallowed.
            // With the default Json settings, an object carrying keys beyond RecordRef's fields
            // fails to decode and is skipped.
            setOfNotNull(runCatching {
                Json.decodeFromJsonElement(RecordRef.serializer(), value)
            }.getOrNull())
        } else emptySet()
        val nested = when (value) {
            is JsonObject -> value.values.flatMap { references(it) }
            is JsonArray -> value.flatMap { references(it) }
            else -> emptyList()
        }
        return own + nested
    }

    /**
     * 从 [all] 中按用户勾选的 [refs] 算出须一起导出的完整记录集。
     *
     * [refs] 必须非空且都存在于 [all]，否则 require 抛错。
     * 以下规则循环至稳定：已纳入任务下的记录；payload 引用了已纳入记录的记录；
     * 已纳入题目引用的消息/资产；（[dependencies]）profile 记录和已纳入记录所引用的记录。
     */
    fun selection(
        all: List<RecordEnvelope>,
        refs: List<RecordRef>,
        dependencies: Boolean,
    ): List<RecordEnvelope> {
        // Every requested ref must exist in all, so the loop starts from real records.
        require(refs.isNotEmpty() && refs.all { s -> all.any { it.ref == s } })
        val selected = refs.toMutableSet()
        // selected only grows and is bounded by the refs present in all, so the loop always ends.
        do {
            val before = selected.size
            val current = all.filter { it.ref in selected }
            // Task ids come from both selected task records and the taskId of any selected record.
            // Picking one message therefore pulls in its task, and the next pass pulls in that
            // task's other records.
            val selectedTaskIds = current.filter { it.ref.kind == "task" }.map { it.ref.id }.toSet() +
                current.mapNotNull { it.taskId }
            selected += all.filter { r ->
                current.any { it.ref.kind == r.ref.kind && it.ref.id == r.ref.id } ||
                    r.taskId in selectedTaskIds ||
                    (r.ref.kind == "task" && r.ref.id in selectedTaskIds) ||
                    references(r.payload).any { it in selected } ||
                    current.any {
                        // A selected question drags in the messages and assets its payload
                        // references, but no other kinds.
                        it.ref.kind == "question" && r.ref.kind in setOf("message", "asset") &&
                            r.ref in references(it.payload)
                    } ||
                    (dependencies && r.ref.kind == "profile") ||
                    (dependencies && current.any { r.ref in references(it.payload) })
            }.map { it.ref }
        } while (selected.size != before)
        // The result keeps the order of all, and every envelope sharing a selected ref is
        // included.
        return all.filter { it.ref in selected }
    }
}
