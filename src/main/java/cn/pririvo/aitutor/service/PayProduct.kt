package cn.pririvo.aitutor.service

/** A product with its cash price in cents and its points. */
data class PayProduct(val id: String, val title: String, val cashCents: String, val points: String)
