/*
 * Groups a status string, issue and step lists, and a remediation flag; it has no @Serializable
 * annotation.
 */
package cn.pririvo.aitutor.core.practice

data class CheckedAssessment(
    val status: String,
    val issues: List<AssessmentIssue>,
    val steps: List<AssessmentStep>,
    val needsRemediation: Boolean,
)
