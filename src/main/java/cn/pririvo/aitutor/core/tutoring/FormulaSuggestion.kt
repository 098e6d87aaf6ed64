package cn.pririvo.aitutor.core.tutoring

/** Suggested replacement for a typed formula and the issue that prompted it. */
data class FormulaSuggestion(
    val original: String,
    val suggested: String,
    val issue: FormulaInputIssue,
)
