/*
 * Maps thrown failures and their string codes onto TurnFailure causes, and turns causes into the
 * JSON values stored on task records.
 */
@file:JvmName("TurnFailureKt")

package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.models.ModelFailure
import cn.pririvo.aitutor.skill.tools.BudgetExceeded
import cn.pririvo.aitutor.skill.tools.TransientNetworkFailure
import kotlinx.serialization.json.JsonPrimitive

/**
 * Any code not listed, such as NETWORK, falls to MODEL_TRANSPORT.
 */
fun modelFailureOf(code: String): TurnFailure = when (code) {
  "SECRET_UNAVAILABLE",
  "INVALID_REQUEST",
  "INVALID_CONFIG",
  "ASSET_UNAVAILABLE",
  "SECRET_STORAGE_FAILED" -> TurnFailure.MODEL_REQUEST_NOT_SENT

  "REPLY_TOO_LARGE",
  "INCOMPLETE",
  "INVALID_REPLY",
  "REFUSED" -> TurnFailure.MODEL_REPLY_INVALID

  else -> TurnFailure.MODEL_TRANSPORT
}

/**
 * Returns null for any other code, which attributionOf then turns into UNATTRIBUTED.
 */
fun budgetFailureOf(code: String): TurnFailure? = when (code) {
  "TIME_BUDGET_EXCEEDED" -> TurnFailure.BUDGET_TIME
  "MODEL_BUDGET_EXCEEDED" -> TurnFailure.BUDGET_MODEL_REQUESTS
  "TOOL_BUDGET_EXCEEDED" -> TurnFailure.BUDGET_TOOL_CALLS
  else -> null
}

/** Map a thrown failure to the [TurnFailure] it is attributed to; anything unrecognized is
 * [TurnFailure.UNATTRIBUTED]. */
fun attributionOf(e: Throwable): TurnFailure = when (e) {
  is BudgetExceeded -> budgetFailureOf(e.code) ?: TurnFailure.UNATTRIBUTED
  is ModelFailure -> modelFailureOf(e.code)
  is TransientNetworkFailure -> TurnFailure.MODEL_TRANSPORT
  else -> TurnFailure.UNATTRIBUTED
}

/**
 * Only the throwable itself is examined; callers check a cause separately.
 */
fun modelFailureCodeOf(e: Throwable): String? = (e as? ModelFailure)?.code

/**
 * Stores the enum's name, so renaming a constant changes the stored code.
 */
fun failureCodeOf(failure: TurnFailure): JsonPrimitive = JsonPrimitive(failure.name)
