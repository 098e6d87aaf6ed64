/*
 * Picks one of three profile writes for onboarding and returns its result untyped.
 */
package cn.pririvo.aitutor.navigation

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.skill.api.LearnerContext

import java.time.LocalDate

/**
 * 应用初始化引导：没有工作区时直接创建；需要确认时修订详细资料，否则只修订年级。
 */
internal suspend fun applyOnboardingProfile(
    workspace: String?,
    graph: AppGraph,
    context: LearnerContext,
    needsConfirmation: Boolean,
): Any? {
    if (workspace == null) return graph.profiles.initialize(context)
    if (needsConfirmation) {
        // Details revision passes the stored record's current revision, read just before the call.
        return graph.profiles.reviseDetails(
            workspace,
            context,
            graph.profiles.profileRecord(workspace).ref.revision,
            null,
        )
    }
    // Otherwise only stage and grade change, stamped with today's date.
    return graph.profiles.reviseGrade(
        workspace,
        context.stage,
        context.grade,
        graph.profiles.profileRecord(workspace).ref.revision,
        LocalDate.now(),
    )
}
