/*
 * Gathers the inputs for verifying a turn: learner profile, original records, facts and scope must
 * be given, while every other field has a default.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.TurnFacts
import cn.pririvo.aitutor.skill.flows.ScopeRules
import cn.pririvo.aitutor.skill.packages.GuidancePolicy

/**
 * Guidance and identifier fields default to empty strings or null, and requiredVariations defaults
 * to one.
 */
data class VerificationContext(
    val profile: LearnerContext,
    val originalRecords: List<RecordEnvelope>,
    val facts: TurnFacts,
    val scope: ScopeRules,
    val teachingGuidance: String = "",
    val turnPromptId: String = "",
    val turnInstruction: String = "",
    val guidancePolicy: GuidancePolicy? = null,
    val taskId: String? = null,
    val requiredVariations: Int = 1
)
