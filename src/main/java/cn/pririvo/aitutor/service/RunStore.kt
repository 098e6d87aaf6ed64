/*
 * Loads and saves one optional RunCheckpoint; save also accepts null.
 */
package cn.pririvo.aitutor.service

interface RunStore {
    fun load(): RunCheckpoint?
    fun save(value: RunCheckpoint?)
}
