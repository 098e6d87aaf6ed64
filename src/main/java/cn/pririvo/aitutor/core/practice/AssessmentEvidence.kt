/*
 * Checks a model-written assessment of a learner's submission against the submission's confirmed
 * steps, and finds the target and submission records such a check runs on. The sources functions
 * pick a task's submission, either through a message's submissionRef or as the latest submission
 * record, and then resolve its targetRef to exactly one record. check takes that pair plus a JSON
 * object holding "assessment". It returns a CheckedAssessment, or fails on the first broken
 * require; a missing key or a wrong JSON shape also throws.
 */
package cn.pririvo.aitutor.core.practice

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object AssessmentEvidence {
    fun check(target: RecordEnvelope, submission: RecordEnvelope, data: JsonObject): CheckedAssessment {
        val assessment = data.getValue("assessment").jsonObject
        // Only these four keys are accepted, so any extra field, such as a score, rejects the
        // whole assessment.
        require(assessment.keys.all { it in setOf("status", "issues", "steps", "needsRemediation") }) { "Unsupported score or grading fields" }
        require(submission.payload["confirmed"] == JsonPrimitive(true)) { "Failed requirement." }
        val confirmedSteps = submission.payload.getValue("steps").jsonArray.map { it.jsonObject }
        // A step without an "uncertain" key yields null here and fails, just like a step marked
        // uncertain.
        require(confirmedSteps.isNotEmpty() && confirmedSteps.all { it["uncertain"] == JsonPrimitive(false) }) { "Failed requirement." }
        val spans = confirmedSteps.associateBy { it.getValue("id").jsonPrimitive.content }
        // associateBy keeps one entry per id, so a smaller map means two confirmed steps share an
        // id; the map also keeps step order, which the issue ordering check relies on.
        require(spans.size == confirmedSteps.size) { "Failed requirement." }
        val status = assessment.getValue("status").jsonPrimitive.content
        require(status in setOf("CORRECT", "INCORRECT", "QUALITATIVE")) { "Failed requirement." }
        val steps = assessment.getValue("steps").jsonArray.map { Json.decodeFromJsonElement<AssessmentStep>(it) }
        // Feedback must cover the confirmed steps one to one and in order: confirmed [a, b]
        // accepts steps [a, b] but rejects [b, a] or [a].
        require(steps.map { it.spanId } == confirmedSteps.map { it.getValue("id").jsonPrimitive.content }) {
            "Every confirmed step requires ordered feedback"
        }
        // Each step's evidence must copy its span text exactly.
        require(steps.all { it.evidence == spans.getValue(it.spanId).getValue("text").jsonPrimitive.content && it.advice.isNotBlank() }) { "Failed requirement." }
        require(steps.all { it.verdict in setOf("CORRECT", "INCORRECT", "QUALITATIVE") }) { "Failed requirement." }
        val priorIssues = mutableSetOf<String>()
        val issues = assessment.getValue("issues").jsonArray.map { element ->
            val value = element.jsonObject
            require(value.keys.all { it in setOf("id", "spanId", "evidence", "reason", "advice", "knowledgeId", "consequenceOf") }) { "Failed requirement." }
            fun text(key: String) = value.getValue(key).jsonPrimitive.content.also { require(it.isNotBlank()) { "Failed requirement." } }
            val id = text("id").also { require(it !in priorIssues) { "Failed requirement." } }
            val span = spans.getValue(text("spanId")); val evidence = text("evidence")
            require(evidence == span.getValue("text").jsonPrimitive.content) { "Failed requirement." }
            val consequence = value["consequenceOf"]?.jsonPrimitive?.contentOrNull
            // An id joins priorIssues only after its own checks, so consequenceOf can name only an
            // issue listed earlier, never itself.
            require(consequence == null || consequence in priorIssues) { "Consequence must refer to an earlier error" }
            val knowledge = value["knowledgeId"]?.jsonPrimitive?.contentOrNull
            require(consequence == null || knowledge == null) { "Consequences cannot create duplicate knowledge errors" }
            priorIssues += id
            // A span without a page gets page 0, and one without a region gets an empty list.
            AssessmentIssue(
                id, text("spanId"), evidence, text("reason"), text("advice"),
                knowledge, consequence, span["page"]?.jsonPrimitive?.int ?: 0,
                span["region"]?.jsonArray?.map { it.jsonPrimitive.float }.orEmpty(),
            )
        }
        // Issues must follow step order, with ties allowed: for spans a, b, c at indexes 0, 1, 2,
        // issues on [a, c, c] give pairs (0, 2) and (2, 2) and pass, while [c, a] gives (2, 0) and
        // fails.
        issues.map { issue -> spans.keys.indexOf(issue.spanId) }.zipWithNext().forEach { (earlier, later) -> require(earlier <= later) { "Failed requirement." } }
        require(status != "CORRECT" || (issues.isEmpty() && steps.all { it.verdict == "CORRECT" })) { "Failed requirement." }
        require(status != "INCORRECT" || issues.isNotEmpty()) { "Failed requirement." }
        require(status != "QUALITATIVE" || issues.all { it.knowledgeId == null }) { "Qualitative advice cannot assert a knowledge error" }
        // The match ignores case, so any knowledgeId containing "Recognition" is also rejected.
        require(issues.none { it.knowledgeId?.contains("recognition", true) == true }) { "Failed requirement." }
        // A JSON string such as "true" is rejected here, so only a non-string primitive reaches
        // the boolean read.
        require(assessment.getValue("needsRemediation").let { it is JsonPrimitive && !it.isString }) { "Failed requirement." }
        val needsRemediation = assessment.getValue("needsRemediation").jsonPrimitive.boolean
        require(!needsRemediation || status != "CORRECT") { "Failed requirement." }
        // The target kind is checked last, so errors in the assessment itself are reported first.
        require(target.ref.kind in setOf("question", "practice-item")) { "Failed requirement." }
        return CheckedAssessment(status, issues, steps, needsRemediation)
    }

    fun sources(
        records: StudyRepository,
        workspaceId: String,
        taskId: String,
    ): Pair<RecordEnvelope, RecordEnvelope>? = sources(records.records(workspaceId).toList(), taskId)

    // Returns (target record, submission record) for the task, or null when they cannot be resolved consistently.
    internal fun sources(all: List<RecordEnvelope>, taskId: String): Pair<RecordEnvelope, RecordEnvelope>? {
        val records = all.filter { it.taskId == taskId }
        // When several messages carry a submissionRef, the first in record order wins.
        val message = records.firstOrNull { it.ref.kind == "message" && "submissionRef" in it.payload }
        val submission = if (message != null) {
            val ref = Json.decodeFromJsonElement<RecordRef>(message.payload.getValue("submissionRef"))
            // The referenced submission is searched across all records, not only this task's, and
            // resolves to null when none or several match.
            all.singleOrNull { it.ref == ref }
        } else records.lastOrNull { it.ref.kind == "submission" }
        if (submission == null) return null
        // A missing or malformed targetRef gives null instead of an exception.
        val target = runCatching { Json.decodeFromJsonElement<RecordRef>(submission.payload.getValue("targetRef")) }.getOrNull() ?: return null
        // A message without its own targetRef also fails this comparison and returns null.
        if (message != null && message.payload["targetRef"] != Json.encodeToJsonElement(RecordRef.serializer(), target)) return null
        val targetRecord = all.singleOrNull { it.ref == target } ?: return null
        return targetRecord to submission
    }
}
