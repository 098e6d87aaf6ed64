/*
 * Loads and saves one optional user session, and save also accepts null.
 */
package cn.pririvo.aitutor.service

interface SessionStore {
    fun load(): UserSession?
    fun save(value: UserSession?)
}
