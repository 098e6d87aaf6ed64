/*
 * Checks a tutor's teaching draft before it is published and returns a VerificationReport. check
 * runs a fixed chain of deterministic gates: guidance-policy validation, the publication guard,
 * solution completeness, profile/scope stage match, practice validity, review-set and assessment
 * evidence rules, answer leakage and arithmetic claims. It returns REVISE with a single issue code
 * at the first gate that fails. Only a draft that passes every gate spends the execution budget on
 * the semantic reviewer, which receives the context whose facts the guidance step may have
 * replaced.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.practice.AssessmentEvidence
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.review.ReviewDrafts
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.Mode
import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.flows.PublicationGuard
import cn.pririvo.aitutor.skill.flows.Reject
import cn.pririvo.aitutor.skill.flows.TaskKind
import cn.pririvo.aitutor.skill.tools.ExecutionBudget
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Coordinates deterministic checks and one replaceable semantic review.
 */
class AnswerVerifier(
    private val reviewer: SemanticReviewer
) {

    /**
     * The deterministic gates all run before the model request, so a draft rejected by any of them
     * never consumes reviewer budget.
     */
    suspend fun check(
        draft: TeachingDraft,
        context: VerificationContext,
        budget: ExecutionBudget = ExecutionBudget()
    ): VerificationReport {
        // This applies only to the "problem.guide" prompt when a policy is set. Any exception from
        // validation, including a null taskId failing requireNotNull, and any null result both end
        // check with INVALID_GUIDANCE_EVIDENCE_OR_POLICY, because the return inside let exits
        // check itself.
        val guidanceContext = context.guidancePolicy
            ?.takeIf { context.turnPromptId == "problem.guide" }
            ?.let { policy ->
                val checkedFacts = runCatching {
                    GuidanceDecision.validate(
                        draft = draft,
                        policy = policy,
                        taskId = requireNotNull(context.taskId),
                        records = context.originalRecords,
                        base = context.facts
                    )
                }.getOrNull()
                    ?: return VerificationReport(
                        VerificationStatus.REVISE,
                        listOf("INVALID_GUIDANCE_EVIDENCE_OR_POLICY")
                    )
                // Only facts are replaced; scope, records and the other fields stay as they were
                // in the incoming context.
                context.copy(facts = checkedFacts)
            }
            ?: context
        // The guard sees the validated facts but the original scope; a Reject's reason becomes the
        // sole issue, and any other decision lets checking continue.
        when (val decision = PublicationGuard().check(draft, guidanceContext.facts, context.scope)) {
            is Reject -> return VerificationReport(
                status = VerificationStatus.REVISE,
                issues = listOf(decision.reason)
            )
            else -> Unit
        }
        // On a guided turn, a draft that switches to a full solution must fill every problem
        // section and carry at least requiredVariations practices; for example, with
        // requiredVariations = 2, a single practice sends the draft back.
        if (
            context.guidancePolicy != null &&
            context.turnPromptId == "problem.guide" &&
            draft.mode == cn.pririvo.aitutor.skill.api.Mode.SOLUTION
        ) {
            val hasReview = PublicationGuard.problemSections.all { !draft.sections[it].isNullOrEmpty() }
            // A missing or non-array "practices" value counts as zero variations.
            val variations = draft.data["practices"].let { it as? JsonArray }?.size ?: 0
            if (!hasReview || variations < context.requiredVariations) {
                return VerificationReport(
                    VerificationStatus.REVISE,
                    listOf("COMPLETE_EXPLANATION_AND_VARIATION_REQUIRED")
                )
            }
        }
        if (context.profile.stage != context.scope.stage) {
            return VerificationReport(VerificationStatus.REVISE, listOf("PROFILE_SCOPE_MISMATCH"))
        }
        // Each practice must be an object with non-empty knowledgeIds, all of them allowed and
        // none among the review concepts, plus a non-empty decoded stem and answer and a non-empty
        // rubric object. Missing keys (getValue) and wrong JSON shapes throw, and runCatching
        // folds those throws and failed requires into one failure. An absent "practices" key
        // passes as an empty list.
        val practicesAreSafe = runCatching {
            draft.data["practices"]?.jsonArray.orEmpty().forEach { item ->
                val entry = item.jsonObject
                val practiceKnowledge = entry.getValue("knowledgeIds").jsonArray
                    .map { it.jsonPrimitive.content }
                require(
                    practiceKnowledge.isNotEmpty() &&
                        practiceKnowledge.all {
                            it in context.scope.allowedConceptIds &&
                                it !in context.scope.reviewConceptIds
                        } &&
                        !entry.getValue("stem").decodeBlocks().isNullOrEmpty() &&
                        !entry.getValue("answer").decodeBlocks().isNullOrEmpty() &&
                        entry.getValue("rubric").jsonObject.isNotEmpty()
                )
            }
        }.isSuccess
        if (!practicesAreSafe) {
            return VerificationReport(
                VerificationStatus.REVISE,
                listOf("INVALID_OR_OUT_OF_SCOPE_PRACTICE")
            )
        }
        // A review draft that is not a completion request needs exactly one review-scope record,
        // since singleOrNull yields null for zero or several. Its setCount and questionsPerSet
        // integers feed ReviewDrafts.check; a missing record, missing or non-integer fields, or a
        // throwing check all yield COMPLETE_DISTINCT_REVIEW_SETS_REQUIRED.
        if (context.scope.taskKind == TaskKind.REVIEW && !draft.requestedCompletion) {
            val scope = context.originalRecords.singleOrNull { it.ref.kind == "review-scope" }
            runCatching {
                ReviewDrafts.check(
                    draft,
                    requireNotNull(scope).payload.getValue("setCount").jsonPrimitive.int,
                    scope.payload.getValue("questionsPerSet").jsonPrimitive.int,
                    context.scope.allowedConceptIds
                )
            }.getOrElse {
                return VerificationReport(
                    VerificationStatus.REVISE,
                    listOf("COMPLETE_DISTINCT_REVIEW_SETS_REQUIRED")
                )
            }
        }
        // Assessment text may not state a numeric score. The pattern matches a score keyword
        // followed by an optional separator and a digit, such as "Score: 8" (case is ignored), or
        // a number followed by the 分 unit and then punctuation or the end of the joined text.
        if (context.scope.taskKind == TaskKind.ASSESSMENT) {
            val visibleContent = draft.blocks.asSequence()
                .plus(draft.sections.values.asSequence().flatten())
                .filterIsInstance<ContentBlock.Text>()
                .joinToString("\n") { it.markdown }
            val unsupportedScore = Regex(
                pattern = "(?:总分|得分|评分|score)\\s*[:：为是]?\\s*\\d|\\d+(?:\\.\\d+)?\\s*分(?:[，。/]|$)",
                options = setOf(RegexOption.IGNORE_CASE)
            )
            if (unsupportedScore.containsMatchIn(visibleContent)) {
                return VerificationReport(
                    VerificationStatus.REVISE,
                    listOf("UNSUPPORTED_NUMERIC_SCORE")
                )
            }
        }
        // The target is the record whose serialized ref equals the targetRef of the latest
        // submission. No submission, no match, several matches, or a failing
        // AssessmentEvidence.check all give ASSESSMENT_EVIDENCE_REQUIRED.
        if (context.scope.taskKind == TaskKind.ASSESSMENT && !draft.requestedCompletion) {
            val submission = context.originalRecords.lastOrNull { it.ref.kind == "submission" }
            val target = submission
                ?.payload
                ?.get("targetRef")
                ?.let { targetRefElement ->
                    context.originalRecords.singleOrNull { envelope ->
                        Json.encodeToJsonElement(RecordRef.serializer(), envelope.ref) == targetRefElement
                    }
                }
            val evidence = runCatching {
                AssessmentEvidence.check(
                    requireNotNull(target),
                    requireNotNull(submission),
                    draft.data
                )
            }.getOrNull()
                ?: return VerificationReport(
                    VerificationStatus.REVISE,
                    listOf("ASSESSMENT_EVIDENCE_REQUIRED")
                )
            // Issues without a knowledgeId pass this scope check.
            val outOfScopeDiagnosis = evidence.issues.any { issue ->
                issue.knowledgeId != null && issue.knowledgeId !in context.scope.allowedConceptIds
            }
            if (outOfScopeDiagnosis) {
                return VerificationReport(
                    VerificationStatus.REVISE,
                    listOf("ASSESSMENT_KNOWLEDGE_OUT_OF_SCOPE")
                )
            }
            // A repeated error is an earlier INCORRECT assessment of the same target that belongs
            // to a different submission. The !! operators only run after the evidence step has
            // already required target and submission to be non-null.
            val repeatedError = context.originalRecords.any { envelope ->
                envelope.ref.kind == "assessment" &&
                    envelope.payload["targetRef"] == Json.encodeToJsonElement(
                    RecordRef.serializer(),
                    target!!.ref
                ) &&
                    envelope.payload["status"] == JsonPrimitive("INCORRECT") &&
                    envelope.payload["submissionRef"] != Json.encodeToJsonElement(
                    RecordRef.serializer(),
                    submission!!.ref
                )
            }
            // A second wrong answer on the same target is accepted only when the evidence asks for
            // remediation.
            if (evidence.status == "INCORRECT" && repeatedError && !evidence.needsRemediation) {
                return VerificationReport(
                    VerificationStatus.REVISE,
                    listOf("REPEATED_ERROR_REQUIRES_REMEDIATION")
                )
            }
            if (evidence.needsRemediation) {
                val remediation = draft.sections["remediation"]
                val variants = draft.data["practices"]?.jsonArray?.size ?: 0
                // Remediation needs a non-empty remediation section and at least three practices;
                // a draft with two practices is sent back.
                if (remediation.isNullOrEmpty() || variants < 3) {
                    return VerificationReport(
                        VerificationStatus.REVISE,
                        listOf("REMEDIATION_REQUIRED")
                    )
                }
            }
        }
        // Assessments scan only their encoded Math blocks for leaked answers; every other task
        // kind scans the whole encoded draft.
        val deterministicContent = if (context.scope.taskKind == TaskKind.ASSESSMENT) {
            (draft.blocks + draft.sections.values.flatten())
                .filterIsInstance<ContentBlock.Math>()
                .let(::encodeBlocks)
                .toString()
        } else {
            encodeDraft(draft).toString()
        }
        // Only hint, ask-thought and feedback modes are checked for a revealed answer.
        if (
            draft.mode in setOf(Mode.HINT, Mode.ASK_THOUGHT, Mode.FEEDBACK) &&
            answerInHint.containsMatchIn(deterministicContent)
        ) {
            return VerificationReport(VerificationStatus.REVISE, listOf("ANSWER_IN_HINT"))
        }
        // Arithmetic claims come from the same block choice: Math only for assessments, all blocks
        // otherwise, plus strings from draft.data for non-assessments.
        val arithmeticContent = (draft.blocks + draft.sections.values.flatten()).let { blocks ->
            if (context.scope.taskKind == TaskKind.ASSESSMENT) {
                blocks.filterIsInstance<ContentBlock.Math>()
            } else {
                blocks
            }
        }
        val dataText = if (context.scope.taskKind == TaskKind.ASSESSMENT) {
            emptySequence()
        } else {
            draft.data.arithmeticDataStrings()
        }
        // Text, LaTeX, table headers and cells, and image captions become candidate strings. The
        // scan is lazy, so it stops at the first false claim, and that claim is placed in the
        // report basis.
        val arithmeticError = arithmeticContent.asSequence()
            .flatMap { block ->
                when (block) {
                    is ContentBlock.Text -> sequenceOf(block.markdown)
                    is ContentBlock.Math -> sequenceOf(block.latex)
                    is ContentBlock.Table -> (block.headers + block.rows.flatten()).asSequence()
                    is ContentBlock.Image -> sequenceOf(block.caption)
                }
            }
            .plus(dataText)
            .mapNotNull(::firstFalseArithmeticClaim)
            .firstOrNull()
        if (arithmeticError != null) {
            return VerificationReport(
                status = VerificationStatus.REVISE,
                issues = listOf("ARITHMETIC_MISMATCH"),
                basis = "算术断言不成立：$arithmeticError"
            )
        }
        // The semantic review runs through budget.modelRequest and receives guidanceContext, which
        // holds the checked facts when guidance validation ran.
        val report = budget.modelRequest { reviewer.review(draft, guidanceContext, budget) }
        // A VERIFIED result must justify itself: a blank basis or any reported issue turns it into
        // NEEDS_CLARIFICATION. Every other reviewer status is returned unchanged.
        if (report.status == VerificationStatus.VERIFIED && (report.basis.isBlank() || report.issues.isNotEmpty())) {
            return VerificationReport(
                VerificationStatus.NEEDS_CLARIFICATION,
                listOf("VERIFICATION_BASIS_REQUIRED")
            )
        }
        return report
    }
}
