package cn.pririvo.aitutor.core.queue

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

private const val SELECTION_ID = "selected"

private const val QUEUE_KIND = "question-queue"

private const val SELECTION_KIND = "question-queue-selection"

/**
 * Concurrent map, so threads can share one lock per key.
 */
private val queueLocks = ConcurrentHashMap<String, ReentrantLock>()
