/*
 * Builds conversation summaries for a workspace from its typed records and serves them three ways:
 * a flat newest-first list, a list grouped by subject, and a text search. Every public call reads
 * the repository into one snapshot list and passes it to the private helpers. Those helpers find a
 * task's questions, messages, exams and child conversations by scanning that list for a matching
 * kind and task id. A task's title and subject come from its own metadata, or from its parent task
 * when it has none.
 */
package cn.pririvo.aitutor.core.history

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.tutoring.TaskTitles
import cn.pririvo.aitutor.core.tutoring.taskMetadataOf
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Search and grouping of conversations over the [RecordEnvelope] records of a workspace.
 *
 * Search reads the domain payload itself rather than only titles, so a conversation is findable by what was
 * discussed in it, not merely by its computed title.
 */
class ConversationList(
    private val records: StudyRepository,
    private val knowledgeName: (String) -> String? = { null },
) {
    /** Every task conversation, newest first, with no grouping or folding applied. */
    fun all(workspaceId: String): List<ConversationSummary> = summaries(workspaceId).map { it.second }

    /**
     * Conversations grouped by their subject id.
     *
     * Groups holding more than [FOLD_LIMIT] conversations each get their own row; the smaller ones fold into a
     * single row labelled with their names joined by " · " and the total count. Conversations without a subject
     * come last under [UNCLASSIFIED_LABEL]. A conversation counts toward exactly one group.
     */
    fun grouped(workspaceId: String, label: (String) -> String): List<SubjectGroup> {
        val rows = all(workspaceId)
        // groupBy keeps first-seen order and each list stays newest first because rows are already
        // sorted; the null key gathers every conversation without a subject, so unclassified holds
        // at most one entry.
        val (classified, unclassified) = rows.groupBy { it.subjectId }.entries.partition { it.key != null }

        // Only groups of three or more (size above FOLD_LIMIT = 2) keep their own row; groups of
        // one or two go to the folded row.
        val (named, tail) = classified.partition { it.value.size > FOLD_LIMIT }

        // Example: subject A with 5, B with 2 and C with 1 gives "A 5 道" then "B · C 3 道"; ties in
        // size sort by the first subject id, which for a folded row is its largest member's id.
        val groups = buildList {
            named.forEach { (id, items) ->
                add(SubjectGroup(listOf(id), "${label(id!!)} ${items.size} 道", items))
            }
            // When every classified group is large, no folded row is added.
            foldedGroup(tail, label)?.let(::add)
        }.sortedWith(compareByDescending<SubjectGroup> { it.conversations.size }.thenBy { it.subjectIds.first().orEmpty() })

        // Appended after the sorted rows, so it comes last whatever its size; the list is empty
        // when every conversation has a subject.
        val unclassifiedGroups = unclassified.map { (_, items) ->
            SubjectGroup(listOf(null), UNCLASSIFIED_LABEL, items)
        }
        return groups + unclassifiedGroups
    }

    /**
     * Conversations matching [query] against their title, their searchable payload text, and their knowledge ids
     * and names.
     *
     * A blank query returns everything. The match set is ranked exactly like [all] (newest first): search changes
     * which rows appear, never their arrangement.
     */
    fun search(workspaceId: String, query: String): List<ConversationSummary> {
        // One snapshot serves both summary building and matching, so every row is checked against
        // the same records and the repository is read once.
        val snapshot = records.records(workspaceId).toList()
        val rows = summaries(snapshot)
        // A query of only spaces trims to empty and returns every row.
        val needle = query.trim()
        if (needle.isEmpty()) return rows.map { it.second }
        return rows.filter { (task, summary) -> matches(task, summary, snapshot, needle) }.map { it.second }
    }

    private fun foldedGroup(
        tail: List<Map.Entry<String?, List<ConversationSummary>>>,
        label: (String) -> String,
    ): SubjectGroup? {
        // Returning null lets grouped skip the folded row entirely.
        if (tail.isEmpty()) return null
        // Sub-groups go largest first, then by id, which fixes the order of names in the label and
        // makes subjectIds.first() the biggest member.
        val ordered = tail.sortedWith(
            compareByDescending<Map.Entry<String?, List<ConversationSummary>>> { it.value.size }
                .thenBy { it.key.orEmpty() },
        )
        // The merged items are re-sorted because each sub-group was only ordered within itself.
        val items = ordered.flatMap { it.value }.sortedByDescending { OffsetDateTime.parse(it.createdAt).toInstant() }
        // key!! holds because tail comes from the classified side, whose keys are all non-null.
        val groupLabel = ordered.joinToString(" · ") { label(it.key!!) } + " ${items.size} 道"
        return SubjectGroup(ordered.map { it.key }, groupLabel, items)
    }

    /** Task records as `(envelope, summary)` pairs, newest first. */
    private fun summaries(workspaceId: String): List<Pair<RecordEnvelope, ConversationSummary>> =
        summaries(records.records(workspaceId).toList())

    // sortedByDescending is stable, so tasks with equal createdAt keep their snapshot order.
    private fun summaries(snapshot: List<RecordEnvelope>): List<Pair<RecordEnvelope, ConversationSummary>> {
        return snapshot
            .filter { it.ref.kind == TASK_KIND }
            .map { it to summaryOf(it, snapshot) }
            .sortedByDescending { OffsetDateTime.parse(it.second.createdAt).toInstant() }
    }

    private fun summaryOf(task: RecordEnvelope, snapshot: List<RecordEnvelope>): ConversationSummary {
        val taskId = task.ref.id
        val metadata = taskMetadataOf(taskId, snapshot.asSequence())
        // The parent is looked up only when the task has no metadata; with metadata, title and
        // subject come from it alone, and the lookup never goes more than one level up.
        val root = if (metadata == null) parentOf(task, snapshot) else null
        // stemOf falls back to the earliest non-tutor message when the earliest question has no
        // questionText; if the own stem is blank the parent's is used, and without a parent the
        // fallback title is built from an empty string.
        val stemText = stemOf(taskId, snapshot).ifBlank { root?.let { stemOf(it.ref.id, snapshot) } ?: "" }
        // Status is the payload's status text or empty; the last field counts distinct knowledge
        // ids, so repeated ids across records count once.
        return ConversationSummary(
            taskId,
            metadata?.title ?: TaskTitles.fallback(stemText),
            metadata?.subjectId ?: root?.let { taskMetadataOf(it.ref.id, snapshot.asSequence())?.subjectId },
            payloadText(task.payload, "status").orEmpty(),
            task.createdAt,
            knowledgeIds(taskId, snapshot).size,
        )
    }

    /** The question a follow-up was asked under, when this task is a sub-conversation. */
    private fun parentOf(task: RecordEnvelope, snapshot: List<RecordEnvelope>): RecordEnvelope? {
        val parentTaskId = payloadText(task.payload, "parentTaskId") ?: return null
        if (parentTaskId == task.ref.id) return null // and this *is* the conversation
        // singleOrNull gives null when no task record, or more than one, carries that id.
        return snapshot.singleOrNull { it.ref.kind == TASK_KIND && it.ref.id == parentTaskId }
    }

    /**
     * The question text that names this conversation: the earliest question record's text, else the earliest
     * non-tutor message body, else an empty string.
     */
    private fun stemOf(taskId: String, snapshot: List<RecordEnvelope>): String =
        snapshot
            .filter { it.taskId == taskId }
            .filter { it.ref.kind == QUESTION_KIND }
            .minByOrNull { it.createdAt }
            ?.let { payloadText(it.payload, "questionText") }
            ?: snapshot
                .filter { it.taskId == taskId }
                .filter { it.ref.kind == MESSAGE_KIND && payloadText(it.payload, "role") !in TEACHER_ROLES }
                .minByOrNull { it.createdAt }
                ?.let { payloadText(it.payload, "body") }
            ?: ""

    /**
     * The knowledge points a conversation touched, as ids: from its own knowledge-bearing records, from those
     * naming it as parent task, and from its exam questions.
     */
    private fun knowledgeIds(taskId: String, snapshot: List<RecordEnvelope>): Set<String> =
        snapshot
            .filter { it.ref.kind in KNOWLEDGE_KINDS && (it.taskId == taskId || payloadText(it.payload, "parentTaskId") == taskId) }
            .flatMap { (it.payload["knowledgeIds"] as? JsonArray ?: emptyList()) }
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .toSet() + examKnowledgeIds(taskId, snapshot)

    /**
     * Knowledge ids of this task's exam questions: only the questions listed in the result's `wrongQuestionIds`
     * when that list exists, all questions otherwise.
     */
    private fun examKnowledgeIds(taskId: String, snapshot: List<RecordEnvelope>): Set<String> {
        // No exam, or more than one exam for this task, contributes no knowledge ids.
        val exam = snapshot.singleOrNull { it.ref.kind == EXAM_KIND && it.taskId == taskId } ?: return emptySet()
        val result = snapshot.singleOrNull { it.ref.kind == EXAM_RESULT_KIND && it.taskId == taskId }
        // Null when the result record is missing or lacks the array, which keeps every question;
        // an empty array keeps none.
        val wrong = payloadTextArray(result?.payload, "wrongQuestionIds")
        return (exam.payload["questions"] as? JsonArray).orEmpty()
            .mapNotNull { element ->
                val question = element as? JsonObject ?: return@mapNotNull null
                // A question without a string id is dropped even when no wrong list applies.
                val id = question["id"]?.let { text(it) } ?: return@mapNotNull null
                if (wrong != null && id !in wrong) return@mapNotNull null
                // A knowledgeIds field that is missing or not an array adds nothing.
                strings(question["knowledgeIds"])
            }
            .flatten()
            .toSet()
    }

    /** A payload array of strings, or null when the field is absent or not an array. */
    private fun payloadTextArray(payload: JsonObject?, key: String): Set<String>? =
        (payload?.get(key) as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet()

    // Non-string elements are dropped; a missing or non-array element gives an empty list.
    private fun strings(element: JsonElement?): List<String> =
        (element as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    // Yields null for arrays, objects and JsonNull.
    private fun text(element: JsonElement): String? = (element as? JsonPrimitive)?.contentOrNull

    private fun matches(
        task: RecordEnvelope,
        summary: ConversationSummary,
        snapshot: List<RecordEnvelope>,
        query: String,
    ): Boolean {
        // Matching is a case-sensitive substring test; the checks run from cheapest to costliest
        // and stop at the first hit.
        if (summary.title.contains(query)) return true
        // Only records whose own taskId is this task are searched, not records that merely name it
        // as parent.
        if (searchableText(task.ref.id, snapshot).contains(query)) return true
        // Knowledge names are resolved at search time through knowledgeName rather than read from the records.
        return knowledgeText(task.ref.id, snapshot).contains(query)
    }

    // Each id is followed by its resolved name, or nothing when knowledgeName gives null, so with
    // the default resolver only ids are searchable.
    private fun knowledgeText(taskId: String, snapshot: List<RecordEnvelope>): String =
        knowledgeIds(taskId, snapshot).joinToString(" ") { id -> "$id ${knowledgeName(id).orEmpty()}" }

    /** The searchable payload fields of every record in this task, flattened to text. */
    private fun searchableText(taskId: String, snapshot: List<RecordEnvelope>): String =
        snapshot
            .filter { it.taskId == taskId }
            .flatMap { record -> record.payload.filterKeys { it in SEARCHABLE_FIELDS }.values }
            .joinToString(" ") { flatten(it) }

    // Recurses through arrays and objects keeping only values, not object keys; JsonNull becomes
    // an empty string.
    private fun flatten(element: JsonElement): String =
        when (element) {
            is JsonPrimitive -> element.contentOrNull.orEmpty()
            is JsonArray -> element.joinToString(" ", transform = ::flatten)
            is JsonObject -> element.values.joinToString(" ", transform = ::flatten)
        }

    // A missing or non-primitive field gives null; numbers and booleans come back as their text.
    private fun payloadText(payload: JsonObject?, key: String): String? =
        (payload?.get(key) as? JsonPrimitive)?.contentOrNull

    private companion object {
        const val UNCLASSIFIED_LABEL = "未分类"
        /**
         * Groups with more than this many conversations get their own row in grouped.
         */
        const val FOLD_LIMIT = 2
        const val TASK_KIND = "task"

        const val QUESTION_KIND = "question"
        const val MESSAGE_KIND = "message"
        const val EXAM_KIND = "exam"
        const val EXAM_RESULT_KIND = "exam-result"

        /**
         * Records of these kinds have their top-level knowledgeIds counted, the exam record itself
         * included, alongside the ids of its questions.
         */
        private val KNOWLEDGE_KINDS = setOf("question", "practice-item", "exam")

        /** Roles whose messages are the tutor's own words, not the student's. */
        private val TEACHER_ROLES = setOf("teacher", "assistant")

        /** Payload fields that search looks into. */
        private val SEARCHABLE_FIELDS = setOf(
            "title",
            "body",
            "questionText",
            "blocks",
            "stem",
            "markdown",
            "text",
            "knowledgeIds",
            "knowledgeNames",
            "knowledgeId",
        )
    }
}
