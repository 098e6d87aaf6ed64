package cn.pririvo.aitutor.core.tutoring

/** The closed set of causes a failed turn is attributed to; [UNATTRIBUTED] holds anything outside
 * it. */
enum class TurnFailure {
  /** Transport-level model failures, transient network failures, and any model failure code not
   * mapped elsewhere. */
  MODEL_TRANSPORT,
  /** The model failure codes `REPLY_TOO_LARGE`, `INCOMPLETE`, `INVALID_REPLY` and `REFUSED`. */
  MODEL_REPLY_INVALID,
  /** The model failure codes `SECRET_UNAVAILABLE`, `INVALID_REQUEST`, `INVALID_CONFIG`,
   * `ASSET_UNAVAILABLE` and `SECRET_STORAGE_FAILED`. */
  MODEL_REQUEST_NOT_SENT,
  /** The budget code `TIME_BUDGET_EXCEEDED`. */
  BUDGET_TIME,
  /** The budget code `MODEL_BUDGET_EXCEEDED`. */
  BUDGET_MODEL_REQUESTS,
  /** The budget code `TOOL_BUDGET_EXCEEDED`. */
  BUDGET_TOOL_CALLS,
  /**
   * failureCodeOf emits constant names as codes, so renaming a constant changes the recorded code.
   */
  TOOL_RESULT_NOT_OK,
  MODEL_REQUEST_IN_FLIGHT,
  TOOL_CALL_IN_FLIGHT,
  TURN_STATUS_UNRECOVERABLE,
  /**
   * Also returned for a budget failure whose code budgetFailureOf does not know.
   */
  UNATTRIBUTED,
}
