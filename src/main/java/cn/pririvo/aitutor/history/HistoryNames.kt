/*
 * Builds id-to-name tables for the profile's current stage and grade, used to show names for
 * subject and concept ids. load reads the grade, fetches that stage's catalog, and merges every
 * subject's concepts into one map.
 */
package cn.pririvo.aitutor.history

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.tutoring.LearningCatalog
import cn.pririvo.aitutor.skill.api.Stage

/** 当前学段、年级的 id -> 显示名表，供历史界面把科目与知识点 id 解析为名称。 */
internal class HistoryNames(
    val stage: Stage,
    val grade: Int,
    /** subjectId -> displayName。 */
    val subjects: Map<String, String>,
    /** conceptId -> title（汇总各科目的 [LearningCatalog.concepts]）。 */
    val knowledge: Map<String, String>,
) {
    companion object {
        /**
         * 装载当前年级的名表；任何失败返回 null。
         * 单个科目的知识点读取失败时，该科目按空表计。
         */
        fun load(
            graph: AppGraph,
            workspaceId: String,
        ): HistoryNames? =
            runCatching {
                // A failure here or in the catalog lookup is caught by the outer runCatching, and
                // load returns null.
                val grade = graph.profiles.currentGrade(workspaceId)
                val catalog = graph.learningCatalog(grade.stage)
                // associate keeps the last value for a key, so a concept id shared by two subjects
                // takes the title from the later subject in names order.
                HistoryNames(
                    stage = grade.stage,
                    grade = grade.grade,
                    subjects = catalog.subjects.names,
                    knowledge = catalog.subjects.names.keys
                        .flatMap { runCatching { catalog.concepts(it) }.getOrDefault(emptyMap()).entries }
                        .associate { it.key to it.value },
                )
            }.getOrNull()
    }
}
