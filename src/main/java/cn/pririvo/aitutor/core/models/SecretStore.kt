/*
 * Stores, reads and deletes secret strings by alias; reads may return null.
 */
package cn.pririvo.aitutor.core.models

interface SecretStore {
    @Throws(ModelFailure::class)
    fun put(alias: String, secret: String)
    fun get(alias: String): String?
    @Throws(ModelFailure::class)
    fun delete(alias: String)
}
