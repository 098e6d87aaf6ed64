/*
 * Holds one user session in memory; synchronized load and save, saving null clears it.
 */
package cn.pririvo.aitutor.service

class MemorySessionStore : SessionStore {
    private var value: UserSession? = null
    @Synchronized override fun load(): UserSession? = value
    @Synchronized override fun save(value: UserSession?) {
        this.value = value
    }
}
