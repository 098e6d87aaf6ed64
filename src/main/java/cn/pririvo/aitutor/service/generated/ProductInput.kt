/*
 * Wraps a single product id as a plain input value with no behavior.
 */
package cn.pririvo.aitutor.service.generated

data class ProductInput(
    val product_id: String,
)
