/*
 * Exception that keeps the problem list and prints each problem as a dashed line.
 */
package cn.pririvo.aitutor.core.exam

class ExamPaperRejected(
    val problems: List<String>,
) : IllegalStateException(
    "期末试卷未通过核验，未落盘：\n" + problems.joinToString("\n") { "- $it" },
)
