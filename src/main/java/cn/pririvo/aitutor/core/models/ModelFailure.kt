/*
 * An exception whose message is its code, with an optional status and cause.
 */
package cn.pririvo.aitutor.core.models

class ModelFailure(val code: String, val status: Int? = null, cause: Throwable? = null) : Exception(code, cause)
