/*
 * Copies a non-null due prompt into lastPrompt, so the last one seen is kept.
 */
package cn.pririvo.aitutor.navigation

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.review.DuePrompt

internal suspend fun syncLastPrompt(
    duePrompt: MutableState<DuePrompt?>,
    lastPrompt: MutableState<DuePrompt?>
) {
    val prompt = duePrompt.value
    // A null due prompt leaves lastPrompt holding its earlier value.
    if (prompt != null) {
        lastPrompt.value = prompt
    }
}
