package cn.pririvo.aitutor.exam

/**
 * Knowledge points of a student's mistakes, per question and all together.
 */
data class ExamWrongKnowledge(
    val byQuestion: Map<String, Set<String>>,
    val all: Set<String>,
)
