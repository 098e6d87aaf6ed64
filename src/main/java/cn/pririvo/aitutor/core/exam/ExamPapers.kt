/*
 * Checks an exam paper against fixed rules and scores its objective answers. validate collects
 * every problem as a readable message that names the question's position and id, and does not stop
 * at the first problem. score sums the points of choice and fill questions whose normalized
 * answers match the key. It gives solution questions 0 points.
 */
package cn.pririvo.aitutor.core.exam

/**
 * 期末试卷核验与客观判分：不合格就拒绝并报出出错的题号。
 *
 * 期末试卷要求总分恰好 100、每题分值大于 0、选择题恰好四个选项。
 */
object ExamPapers {

    const val TOTAL_POINTS = 100
    private const val CHOICE_OPTIONS = 4

    /**
     * 核验一套试卷；返回的是**全部**问题，而不是第一条就抛。
     *
     * 只读核验，不改分值。
     */
    fun validate(paper: ExamPaper): List<String> {
        val problems = mutableListOf<String>()

        // 三种题型必须齐全。
        val types = paper.questions.map { it.type }.toSet()
        // Looping over the enum rather than over the paper's types is what reports each absent
        // type, so a paper with only CHOICE questions yields two messages.
        QuestionType.entries.forEach { type ->
            if (type !in types) {
                problems.add("试卷缺少${type.label()}（${type.name}）：三种题型缺一不可")
            }
        }

        if (paper.totalPoints != TOTAL_POINTS) {
            problems.add("总分 ${paper.totalPoints} 分，必须恰好 $TOTAL_POINTS 分")
        }

        paper.questions.forEachIndexed { i, q ->
            val n = i + 1
            val where = "第 $n 题（${q.id}）"

            if (q.points <= 0) {
                problems.add("$where 分值为 ${q.points}，每题分值必须大于 0")
            }
            if (q.type == QuestionType.CHOICE && q.options.size != CHOICE_OPTIONS) {
                problems.add("$where 是选择题，有 ${q.options.size} 个选项，必须恰好 $CHOICE_OPTIONS 个（单选四选一）")
            }
        }

        return problems
    }

    /**
     * 对照答案客观判分。
     *
     * 只给选择题和填空题判分；解答题在这里计 0 分。
     */
    fun score(paper: ExamPaper, answers: Map<String, String>): Int {
        // A question with no entry in answers gets null, which becomes the empty string and earns
        // 0. Entries keyed by ids not on the paper are ignored.
        return paper.questions.sumOf { q ->
            val given = answers[q.id]
            val earned = when (q.type) {
                QuestionType.CHOICE ->
                    if (matchesChoice(q.answer, given)) q.points else 0
                QuestionType.FILL ->
                    if (matchesFill(q.answer, given)) q.points else 0
                QuestionType.SOLUTION -> 0
            }
            earned
        }
    }

    private fun matchesChoice(key: String, given: String?): Boolean {
        // Both sides are uppercased after normalizing, so letter case never decides a choice
        // match.
        val want = AnswerNormalizer.normalize(key).uppercase()
        val got = AnswerNormalizer.normalize(given.orEmpty()).uppercase()
        // 空答判错，永不判对——空串经 uppercase() 也是 ""，两边都空的时候会
        // 误判相等，必须先守住。
        return want.isNotEmpty() && got.isNotEmpty() && want == got
    }

    private fun matchesFill(key: String, given: String?): Boolean {
        val want = AnswerNormalizer.normalize(key)
        val got = AnswerNormalizer.normalize(given.orEmpty())
        // Fill answers are not uppercased, and the match is left to AnswerNormalizer.equivalent.
        return want.isNotEmpty() && got.isNotEmpty() && AnswerNormalizer.equivalent(want, got)
    }

    private fun QuestionType.label(): String = when (this) {
        QuestionType.CHOICE -> "选择题"
        QuestionType.FILL -> "填空题"
        QuestionType.SOLUTION -> "解答题"
    }
}
