/*
 * Serializable set of five states a queue entry can hold.
 */
package cn.pririvo.aitutor.core.queue

import kotlinx.serialization.Serializable

@Serializable
enum class QueueItemStatus {
    WAITING,
    ACTIVE,
    EXPLAINED,
    SKIPPED,
    NEEDS_ATTENTION,
}
