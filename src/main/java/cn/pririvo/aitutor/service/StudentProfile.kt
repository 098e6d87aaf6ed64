/*
 * Describes a student, whose learning grade counts only from 1 to 12.
 */
package cn.pririvo.aitutor.service

data class StudentProfile(
    val id: String,
    val name: String,
    val stage: String,
    val learningGrade: Int,
    val learningTerm: Int,
) {
    val hasLearningGrade: Boolean get() = learningGrade in 1..12
}
