/*
 * Holds an invoice's id, state and cents amount, all as strings.
 */
package cn.pririvo.aitutor.service

data class ReadonlyInvoice(val id: String, val state: String, val cents: String)
