/*
 * True when pending is non-empty and differs from followed, including a null followed list.
 */
@file:JvmName("VisibleCoverageKt")

package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.records.RecordRef

internal fun followsPending(
        followed: List<RecordRef>?,
        pending: List<RecordRef>,
    ): Boolean = pending.isNotEmpty() && pending != followed
