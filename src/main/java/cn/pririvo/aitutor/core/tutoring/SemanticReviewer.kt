/*
 * Declares a suspending review of a teaching draft against a verification context within an
 * execution budget, which returns a report.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.tools.ExecutionBudget

// 统一语义审核器接口。
interface SemanticReviewer {
    suspend fun review(
        draft: TeachingDraft,
        context: VerificationContext,
        budget: ExecutionBudget,
    ): VerificationReport
}
