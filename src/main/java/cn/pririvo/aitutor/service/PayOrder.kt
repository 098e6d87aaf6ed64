/*
 * Payment order value; cash cents and points are kept as strings.
 */
package cn.pririvo.aitutor.service

data class PayOrder(val id: String, val state: String, val cashCents: String, val points: String, val createdAt: String)
