/*
 * Status and raw text body, which ApiClient.decode parses as JSON.
 */
package cn.pririvo.aitutor.service

data class ApiResponse(val status: Int, val body: String)
