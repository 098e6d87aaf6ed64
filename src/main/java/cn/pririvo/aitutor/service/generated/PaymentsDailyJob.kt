package cn.pririvo.aitutor.service.generated

/**
 * Dates and timestamps are plain strings; lease_until is the only field that may be null.
 */
data class PaymentsDailyJob(
  val id: String,
  val bill_date: String,
  val state: String,
  val schema: String,
  val schema_hash: String,
  val bill_sha256: String,
  val attempts: Long,
  val rows: Long,
  val differences: Long,
  val next_attempt_at: String,
  // Null when no worker holds a lease on the job.
  val lease_until: String? = null,
  val last_error: String,
  val created_at: String,
  val updated_at: String
)
