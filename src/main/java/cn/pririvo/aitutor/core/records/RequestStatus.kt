package cn.pririvo.aitutor.core.records

/** Where a model round stands, as its `model-request` record's latest revision says. */
enum class RequestStatus { SENT, ANSWERED, FAILED, CANCELLED }

/** One model round of a task: its `model-request` record's first revision and latest status. */
data class ModelRequestState(val requestRef: RecordRef, val status: RequestStatus)
