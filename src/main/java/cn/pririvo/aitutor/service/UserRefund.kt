/*
 * Holds one refund record, with its amount in cents kept as text.
 */
package cn.pririvo.aitutor.service

data class UserRefund(val id: String, val orderId: String, val state: String, val cents: String, val reason: String)
