/*
 * Carries only the kind of a privacy request, as one string.
 */
package cn.pririvo.aitutor.service.generated

data class PrivacyRequestInput(
    val kind: String,
)
