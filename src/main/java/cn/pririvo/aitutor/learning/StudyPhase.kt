package cn.pririvo.aitutor.learning

/**
 * Lists the four study phases, whose declaration order sets each phase's step number.
 */
enum class StudyPhase { GUIDE, SOLUTION, KNOWLEDGE, PRACTICE }
