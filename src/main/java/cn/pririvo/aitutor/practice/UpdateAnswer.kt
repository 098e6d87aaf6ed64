/*
 * Stores a saved record as the current answer in a Compose state holder.
 */
package cn.pririvo.aitutor.practice

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.core.records.RecordEnvelope

suspend fun updateAnswer(saved: RecordEnvelope, answer: MutableState<RecordEnvelope?>) {
    answer.value = saved
}
