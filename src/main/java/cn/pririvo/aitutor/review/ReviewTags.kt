/*
 * Supplies the string test tags for the review screen: constants name single elements, and
 * functions build per-item tags by appending an id to a fixed prefix, so tests and UI must pass
 * the same id to match.
 */
package cn.pririvo.aitutor.review

/**
 * 复习页的 Compose UI test tag。
 */
object ReviewTags {
    // 学科筛选和单个学科标签。
    const val SUBJECT_FILTER: String = "review-subject-filter"
    const val SUBJECT_ALL: String = "review-subject-all"
    /**
     * For example subject("math") gives "review-subject-math", while an id of "all" gives the same
     * string as SUBJECT_ALL.
     */
    fun subject(subjectId: String): String = "review-subject-$subjectId"

    // 出卷选项：范围（全部 / 未掌握）及各项设置与提示。
    const val EXAM_SCOPE_ALL: String = "exam-scope-all"
    const val EXAM_SCOPE_UNMASTERED: String = "exam-scope-unmastered"
    const val EXAM_SCOPE_RADIO_ALL: String= "exam-scope-radio-all"
    const val EXAM_SCOPE_RADIO_UNMASTERED: String= "exam-scope-radio-unmastered"
    const val TAG_PER_SET: String = "review-tag-perset"
    const val TAG_ANSWERS_APART:String = "review-tag-answers"
    const val TAG_DURATION: String = "review-tag-duration"
    const val EXAM_GENERATE_HINT: String = "exam-generate-hint"

    // 复习 Tab、待复习计数和卡片。
    const val TABS: String = "review-tabs"
    const val DUE_COUNT: String = "review-due-count"
    const val DUE_CARD: String= "review-due-card"

    // 知识点列表：group 与 row 按学科 id；其余按知识点 id。
    fun group(subjectId: String): String = "knowledge-group-$subjectId"
    fun row(subjectId: String): String = "knowledge-row-$subjectId"
    /**
     * Each prefix differs, so icon("k1") and name("k1") give distinct tags for the same knowledge
     * point.
     */
    fun icon(knowledgeId: String): String = "knowledge-icon-$knowledgeId"
    fun name(knowledgeId: String): String = "knowledge-name-$knowledgeId"
    fun source(knowledgeId: String): String = "knowledge-source-$knowledgeId"
    fun next(knowledgeId: String): String = "knowledge-next-$knowledgeId"
}
