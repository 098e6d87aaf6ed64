/*
 * Decides whether a tutoring draft may be published this turn, returning Allow or a Reject that
 * carries a reason code. check applies its rules in a fixed order, so the first failure picks the
 * code. Mode rules come first, then scope ids, then content, and last, for completion requests,
 * the task kind's mode, sections, practice and closure.
 */
package cn.pririvo.aitutor.skill.flows

import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.Mode
import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.api.TurnFacts

class PublicationGuard {
    fun check(draft: TeachingDraft, facts: TurnFacts, scope: ScopeRules): GuardDecision {
        // Uncertain input limits drafts to ASK_THOUGHT and HINT.
        if (facts.uncertainInput && draft.mode !in setOf(Mode.ASK_THOUGHT, Mode.HINT)) return Reject("INPUT_REVIEW_REQUIRED")
        // This runs before the general mode test, so an unpermitted SOLUTION reports
        // ATTEMPT_REQUIRED rather than MODE_NOT_ALLOWED.
        if (draft.mode == Mode.SOLUTION && !solutionPermitted(facts, scope)) return Reject("ATTEMPT_REQUIRED")
        if (draft.mode !in allowedModes(facts, scope)) return Reject("MODE_NOT_ALLOWED")
        if (draft.conceptIds.any { it in scope.forbiddenConceptIds }) return Reject("OUT_OF_SCOPE")
        if (draft.methodIds.any { it in scope.forbiddenMethodIds }) return Reject("OUT_OF_SCOPE")
        // Ids missing from the allowed set also need review: with the default empty
        // allowedConceptIds, any concept id gets SCOPE_REVIEW_REQUIRED.
        if (draft.conceptIds.any { it !in scope.allowedConceptIds || it in scope.reviewConceptIds }) return Reject("SCOPE_REVIEW_REQUIRED")
        if (draft.methodIds.any { it !in scope.allowedMethodIds || it in scope.reviewMethodIds }) return Reject("SCOPE_REVIEW_REQUIRED")
        // Valid top-level blocks, or any single named section with valid content, satisfy this.
        if (!draft.blocks.validContent() && draft.sections.values.none { it.validContent() }) return Reject("CONTENT_REQUIRED")
        // For example, a PROBLEM completion must be a SOLUTION draft.
        if (
            draft.requestedCompletion &&
            draft.mode != when (scope.taskKind) {
                TaskKind.ASSESSMENT -> Mode.FEEDBACK
                TaskKind.REVIEW, TaskKind.CONCEPT, TaskKind.EXAM -> Mode.LESSON
                TaskKind.PROBLEM -> Mode.SOLUTION
            }
        ) return Reject("COMPLETION_MODE_REQUIRED")
        if (draft.requestedCompletion && facts.uncertainInput) return Reject("INPUT_REVIEW_REQUIRED")
        val sections = when (scope.taskKind) {
            TaskKind.ASSESSMENT -> assessmentSections
            TaskKind.REVIEW -> reviewSections
            TaskKind.CONCEPT -> conceptSections
            TaskKind.EXAM -> examCompletionSections
            TaskKind.PROBLEM -> problemSections
        }
        // A missing section gives null, which != true counts as invalid.
        if (draft.requestedCompletion && sections.any { draft.sections[it]?.validContent() != true }) return Reject("SECTIONS_REQUIRED")
        // Assessment completions skip the practice requirement.
        if (draft.requestedCompletion && scope.taskKind != TaskKind.ASSESSMENT && !facts.practiceCreated) return Reject("PRACTICE_REQUIRED")
        if (draft.requestedCompletion && !facts.closureReady) return Reject("CLOSURE_NOT_READY")
        return Allow
    }

    companion object {
        val problemSections = setOf("goal", "reasoning", "answer", "verification", "methods", "reflection", "knowledge", "tips")
        val reviewSections = setOf("summary", "knowledge", "methods", "weakness", "plan")
        val examSections = listOf("prepare", "grade", "explain")
        val examCompletionSections = setOf("studentAnswer", "correctAnswer", "explanation", "knowledge")
        val assessmentSections = setOf("evidence", "reason", "advice", "remediation")
        val conceptSections = setOf("prerequisites", "explanation", "examples", "conditions", "misconceptions", "connections", "summary")

        /**
         * Only ASK_THOUGHT and HINT survive uncertain input, and LESSON is further limited to
         * concept, review and exam tasks.
         */
        internal fun allowedModes(facts: TurnFacts, scope: ScopeRules): Set<Mode> = buildSet {
            add(Mode.ASK_THOUGHT)
            add(Mode.HINT)
            if (!facts.uncertainInput && scope.taskKind in setOf(TaskKind.CONCEPT, TaskKind.REVIEW, TaskKind.EXAM)) add(Mode.LESSON)
            if (!facts.uncertainInput && facts.hasAttempt) add(Mode.FEEDBACK)
            if (!facts.uncertainInput && solutionPermitted(facts, scope)) add(Mode.SOLUTION)
        }

        /**
         * Adaptive problems need explicit authorization. Otherwise an attempt is enough, or for a
         * problem three blocked feedbacks plus a reframe: no attempt, 3 blocked and reframed gives
         * true.
         */
        private fun solutionPermitted(facts: TurnFacts, scope: ScopeRules): Boolean =
            if (facts.adaptive && scope.taskKind == TaskKind.PROBLEM) facts.solutionAuthorized
            else facts.hasAttempt || (
                scope.taskKind == TaskKind.PROBLEM &&
                    facts.blockedFeedbacks >= 3 &&
                    facts.reframed
                )

        /**
         * Empty lists fail, and each table row must match the header count and hold a nonblank
         * cell, so headers [a, b] with row ["", ""] fails.
         */
        private fun List<ContentBlock>.validContent(): Boolean = isNotEmpty() && all { block ->
            when (block) {
                is ContentBlock.Text -> block.markdown.isNotBlank()
                is ContentBlock.Math -> block.latex.isNotBlank()
                is ContentBlock.Image -> block.assetId.isNotBlank()
                is ContentBlock.Table -> block.headers.isNotEmpty() &&
                    block.headers.all(String::isNotBlank) &&
                    block.rows.isNotEmpty() &&
                    block.rows.all { it.size == block.headers.size && it.any(String::isNotBlank) }
            }
        }
    }
}
