package cn.pririvo.aitutor.skill.packages

/**
 * 教学节奏/策略常量：每课练习数、最少复习套数、每套默认题数。
 */
data class TeachingPolicy(
    val lessonPracticeCount: Int = 3,
    val minimumReviewSets: Int = 3,
    val defaultQuestionsPerSet: Int = 5,
)
