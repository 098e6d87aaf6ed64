/*
 * Maps failures to user-facing strings from UiCopy. An ApiException is classified by status and
 * code in a fixed order, so the first matching branch wins. An IOException, or any other
 * exception, gets a caller-supplied message or a generic one.
 */
package cn.pririvo.aitutor.service

import cn.pririvo.aitutor.copy.UiCopy

import java.io.IOException

/**
 * Uppercases the code before matching, so "insufficient_points" also counts.
 */
fun ApiException.isInsufficientPoints(): Boolean {
    return code.uppercase() in setOf(
        "INSUFFICIENT_POINTS",
        "INSUFFICIENT_BALANCE",
        "BALANCE_INSUFFICIENT",
    )
}

fun serviceErrorMessage(copy: UiCopy, failure: Exception, fallback: String? = null): String {
    val resolvedFallback = fallback ?: copy.get("service.error.generic")
    return when (failure) {
        is ApiException -> when {
            failure.status == 429 -> copy.get("service.error.rateLimited")
            // Checked before 401, so an invalid_code error with status 401 shows the invalid-code
            // message rather than the expired one.
            failure.code in setOf("invalid_code", "invalid_management_verification") -> copy.get("service.error.invalidCode")
            failure.status == 401 -> copy.get("service.error.expired")
            failure.code.uppercase() == "MANAGEMENT_REQUIRED" -> copy.get("service.error.verificationRequired")
            failure.isInsufficientPoints() -> copy.get("service.error.insufficientBalance")
            failure.code == "QUOTE_EXPIRED" -> copy.get("service.error.submissionExpired")
            // Generic status checks come after the code checks: QUOTE_EXPIRED with status 400
            // yields submissionExpired, not invalidInput.
            failure.status == 400 -> copy.get("service.error.invalidInput")
            failure.status == 403 -> copy.get("service.error.forbidden")
            failure.status == 404 -> copy.get("service.error.unavailable")
            failure.status == 409 -> copy.get("service.error.conflict")
            failure.status >= 500 -> copy.get("service.error.serviceUnavailable")
            else -> resolvedFallback
        }
        // Network failures only get their own message when the caller gave no fallback.
        is IOException -> when {
            fallback != null -> fallback
            else -> copy.get("service.error.network")
        }
        else -> resolvedFallback
    }
}
