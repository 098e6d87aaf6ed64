package cn.pririvo.aitutor.core.exam

/** 题型三选一。 */
enum class QuestionType { CHOICE, FILL, SOLUTION }
