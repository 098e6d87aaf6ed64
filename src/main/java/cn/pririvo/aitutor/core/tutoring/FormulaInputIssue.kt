/*
 * Names the single issue that a formula suggestion reports.
 */
package cn.pririvo.aitutor.core.tutoring

enum class FormulaInputIssue { UNBALANCED_MATH_DELIMITER, FULL_WIDTH_DELIMITER_IN_MATH }
