package cn.pririvo.aitutor.core.exam

/** 一道题 + 它考的知识点。 */
data class ExamItem(val question: ExamQuestion, val knowledgeIds: List<String>)
