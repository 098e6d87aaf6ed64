package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordEnvelope

/** The receiver forms of [digest] and [decodeTask] that other callers use. */
fun String.digest(): String = digest(this)

fun RecordEnvelope.decodeTask(): LearningTask = decodeTask(this)
