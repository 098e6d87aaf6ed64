/*
 * Works out which records in one workspace's history are made stale by corrections. The set starts
 * with each correction's sourceRef and grows until nothing changes. A record joins if its payload
 * embeds a reference to an affected record, or if its snapshotId names an affected export
 * snapshot. Legacy output kinds also join when they are tied to a corrected source by question or
 * task and were created no later than that source's first correction. A complete export snapshot
 * that already holds every relevant replacement is exempt. Helpers extract refs from payload JSON,
 * find each source's earliest correction time and match records by question ids or task.
 */
package cn.pririvo.aitutor.core.library

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonPrimitive

object CorrectionState {
    fun affected(history: List<RecordEnvelope>): Set<RecordRef> {
        // Mixing workspaces throws IllegalArgumentException; an empty history passes.
        require(history.map { it.workspaceId }.distinct().size <= 1)
        // Every correction must carry a sourceRef that decodes as RecordRef, otherwise getValue or
        // decoding throws. Duplicate sources collapse into one seed.
        val seeds = history
            .filter { it.ref.kind == "correction" }
            .map { Json.decodeFromJsonElement<RecordRef>(it.payload.getValue("sourceRef")) }
            .toSet()
        return dependents(history, seeds)
    }

    internal fun dependents(history: List<RecordEnvelope>, seeds: Set<RecordRef>): Set<RecordRef> {
        // With no corrections nothing is affected, and the indexes below are never built.
        if (seeds.isEmpty()) return emptySet()
        val affected = seeds.toMutableSet()
        val byRef = history.associateBy { it.ref }
        val corrections = history.filter { it.ref.kind == "correction" }
        val refs = history.associate { it.ref to references(it.payload) }
        // Only the highest revision per task id is kept, e.g. task t at revisions 1 and 3 maps to
        // revision 3, so question lookups through taskId read the latest task payload.
        val taskById = history.filter { it.ref.kind == "task" }.groupBy { it.ref.id }
            .mapValues { entry -> entry.value.maxBy { it.ref.revision } }
        var changed: Boolean
        // The set only grows and is bounded by the history, so the loop ends after a pass that
        // adds nothing. Chains can need extra passes: with seed A, B referencing A and C
        // referencing B, C is missed if it is visited before B and is caught on the next pass.
        do {
            changed = false
            // Corrections, already affected records and renewed complete snapshots are never
            // added.
            history
                .filter { it.ref.kind != "correction" && it.ref !in affected }
                .filterNot { renewedSnapshot(corrections, byRef, refs, it) }
                .forEach { envelope ->
                    val legacyCorrectedDependent = envelope.ref.kind in
                        setOf(
                            "message",
                            "verified-draft",
                            "completion",
                            "export-snapshot",
                            "assessment",
                            "knowledge-evidence",
                            "review-summary",
                        ) &&
                        !envelope.payload.containsKey("correctedFrom") &&
                        seeds.any { source ->
                            val correction = byRef[source] ?: return@any false
                            // A seed absent from history is skipped by the byRef check above.
                            // Example: if source S was first corrected at 10:00, a same-task
                            // message created at 09:59 without correctedFrom counts, but one
                            // created at 10:01 does not.
                            related(taskById, correction, envelope) &&
                                java.time.OffsetDateTime.parse(envelope.createdAt).toInstant() <=
                                cutoff(corrections, source)
                        }
                    // refs has an entry for every history record, so getValue finds one here.
                    val heapDependent = refs.getValue(envelope.ref).any { it in affected }
                    // The snapshotId is matched by id alone, so any revision of an affected export
                    // snapshot counts.
                    if (heapDependent ||
                        envelope.payload["snapshotId"]?.jsonPrimitive
                            ?.contentOrNull
                            ?.let { snapshotId ->
                                affected.any { it.kind == "export-snapshot" && it.id == snapshotId }
                            } == true ||
                        legacyCorrectedDependent
                    ) {
                        affected += envelope.ref
                        changed = true
                    }
                }
        } while (changed)
        return affected
    }

    /**
     * Walks a payload recursively and returns every nested object shaped like a RecordRef.
     */
    private fun references(element: JsonElement): Set<RecordRef> {
        return when (element) {
            is JsonObject -> {
                // Only objects with exactly these three keys are decoded. An extra key makes the
                // object be walked as ordinary data, and a failed decode yields nothing.
                if (element.keys == setOf("kind", "id", "revision")) {
                    runCatching { setOf(Json.decodeFromJsonElement<RecordRef>(element)) }
                        .getOrElse { emptySet() }
                } else {
                    element
                        .filterKeys {
                            // Refs stored under these bookkeeping keys are not followed, so they
                            // never make a record dependent.
                            it !in setOf(
                                "correctedFrom",
                                "correctionRef",
                                "needsReviewRefs",
                                "affectedRefs",
                            )
                        }
                        .values.flatMap { references(it) }.toSet()
                }
            }
            is JsonArray -> element.flatMap { references(it) }.toSet()
            else -> emptySet()
        }
    }

    /**
     * Returns the earliest creation time among corrections of this source, matched by comparing
     * the encoded source with the stored sourceRef JSON. It falls back to the current instant when
     * nothing matches.
     */
    private fun cutoff(corrections: List<RecordEnvelope>, source: RecordRef): java.time.Instant {
        val sourceJson = Json.encodeToJsonElement(source)
        return corrections
            .filter { it.payload["sourceRef"] == sourceJson }
            .map { java.time.OffsetDateTime.parse(it.createdAt).toInstant() }
            .minOrNull() ?: java.time.Instant.now()
    }

    private fun renewedSnapshot(
        corrections: List<RecordEnvelope>,
        byRef: Map<RecordRef, RecordEnvelope>,
        refs: Map<RecordRef, Set<RecordRef>>,
        snapshot: RecordEnvelope,
    ): Boolean {
        if (snapshot.ref.kind != "export-snapshot" ||
            snapshot.payload["mode"] != JsonPrimitive("COMPLETE")
        ) {
            return false
        }
        // A missing or undecodable recordRefs list, or one with no completion present in history,
        // means the snapshot is not renewed.
        val refsElement = snapshot.payload["recordRefs"] ?: return false
        val had = runCatching {
            Json.decodeFromJsonElement<List<RecordRef>>(refsElement)
        }.getOrNull() ?: return false
        val snapshotAt = had
            .mapNotNull { byRef[it] }
            .filter { it.ref.kind == "completion" }
            .map { java.time.OffsetDateTime.parse(it.createdAt).toInstant() }
            .maxOrNull() ?: return false
        val related = corrections.filter { correction ->
            val source = Json.decodeFromJsonElement<RecordRef>(
                correction.payload.getValue("sourceRef"),
            )
            // A correction is relevant if the snapshot's payload references its source or the
            // source record shares the snapshot's task.
            source in refs.getValue(snapshot.ref) ||
                byRef[source]?.taskId?.takeIf { snapshot.taskId == it } != null
        }
        // A pre-existing full export is not a compatible replacement merely because
        // it contains a completion.  It must also hold a completion newer than each
        // relevant correction and that correction's replacement at least at its
        // revision.  `all` over an empty list would otherwise vacuously renew the snapshot.
        return related.isNotEmpty() && related.all { correction ->
            val replacement = Json.decodeFromJsonElement<RecordRef>(
                correction.payload.getValue("newRef"),
            )
            // The completion must be strictly newer than the correction; an equal timestamp does
            // not renew the snapshot.
            snapshotAt > java.time.OffsetDateTime.parse(correction.createdAt).toInstant() &&
                had.any {
                    it.kind == replacement.kind &&
                        it.id == replacement.id &&
                        it.revision >= replacement.revision
                }
        }
    }

    /**
     * Precedence: the record's own questionIds, then its questionId, then the latest task's
     * questionId. A question or practice-item record otherwise falls back to its own id.
     */
    private fun questions(taskById: Map<String, RecordEnvelope>, envelope: RecordEnvelope): Set<String> {
        (envelope.payload["questionIds"] as? JsonArray)?.let { array ->
            return array.map { it.jsonPrimitive.content }.toSet()
        }
        (envelope.payload["questionId"] as? JsonPrimitive)?.contentOrNull?.let { return setOf(it) }
        (envelope.taskId?.let { taskById[it] }?.payload?.get("questionId") as? JsonPrimitive)
            ?.contentOrNull?.let { return setOf(it) }
        return if (envelope.ref.kind in setOf("question", "practice-item")) setOf(envelope.ref.id) else emptySet()
    }

    private fun related(
        taskById: Map<String, RecordEnvelope>,
        correction: RecordEnvelope,
        dependent: RecordEnvelope,
    ): Boolean {
        val correctionQuestions = questions(taskById, correction)
        val dependentQuestions = questions(taskById, dependent)
        // When both sides declare questions, they are related only if they share one.
        // Records without explicit question ids fall back to task affinity below.
        if (dependentQuestions.isNotEmpty() && correctionQuestions.isNotEmpty()) {
            return correctionQuestions.any { it in dependentQuestions }
        }
        // The task fallback fails whenever the dependent has a questionId or questionIds key. For
        // example, a dependent with questionId q paired with a correction that has no questions is
        // unrelated even in the same task. A null correction taskId is also unrelated.
        return !dependent.payload.containsKey("questionId") &&
            !dependent.payload.containsKey("questionIds") &&
            correction.taskId != null &&
            correction.taskId == dependent.taskId
    }
}
