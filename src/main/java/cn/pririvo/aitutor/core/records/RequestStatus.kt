package cn.pririvo.aitutor.core.records

/**
 * Status of a model request, held as the "status" string of its record. A request is SENT while
 * the model call may still be running.
 */
enum class RequestStatus { SENT, COMPLETED, CANCELLED }

/** One model request of a task as a snapshot shows it: the record's exact ref and its status. */
data class ModelRequestState(val requestRef: RecordRef, val status: RequestStatus)
