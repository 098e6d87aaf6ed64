package cn.pririvo.aitutor.core.models

private const val MAX_TRANSPORT_CAUSE = 160

/**
 * The cause's class name, followed by its whitespace-collapsed message in
 * parentheses when there is one, capped at [MAX_TRANSPORT_CAUSE] characters.
 * Null when the failure has no cause.
 */
internal fun ModelFailure.transportCause(): String? {
    val error = cause ?: return null
    // simpleName is blank for anonymous classes, so the full name is used instead.
    val name = error::class.java.simpleName.ifBlank { error::class.java.name }
    val detail = error.message?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
    // The cap applies to the whole string, so a long detail can lose its closing parenthesis.
    return (if (detail.isEmpty()) name else "$name($detail)").take(MAX_TRANSPORT_CAUSE)
}
