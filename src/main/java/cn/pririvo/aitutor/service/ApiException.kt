/*
 * IOException that carries the HTTP status and the service error code.
 */
package cn.pririvo.aitutor.service

import java.io.IOException

class ApiException(val status: Int, val code: String, message: String) : IOException(message)
