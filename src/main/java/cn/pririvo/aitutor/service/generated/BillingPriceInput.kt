/*
 * Carries one price record for a model and tier as plain immutable values.
 */
package cn.pririvo.aitutor.service.generated

/**
 * Rates and the rounding quantum are Strings; the nullable fields default to null when left out.
 */
data class BillingPriceInput(
    val id: String? = null,
    val version: String,
    val model: String,
    val tier: String,
    val currency: String? = null,
    val exchange_basis: String? = null,
    val purpose: String? = null,
    val input_rate: String,
    val cache_rate: String,
    val output_rate: String,
    val rounding_quantum: String? = null,
    val effective_at: String,
    val approved_by: String? = null,
    val created_at: String? = null
)
