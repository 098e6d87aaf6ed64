/*
 * Immutable versioned price entry for a model and tier; the input, cache and output rates and the
 * rounding quantum are strings that callers must parse before doing arithmetic.
 */
package cn.pririvo.aitutor.service.generated

data class BillingPrice(
    val id: String,
    val version: String,
    val model: String,
    val tier: String,
    val currency: String,
    val exchange_basis: String,
    val purpose: String,
    val input_rate: String,
    val cache_rate: String,
    val output_rate: String,
    val rounding_quantum: String,
    val effective_at: String,
    val approved_by: String,
    val created_at: String,
)
