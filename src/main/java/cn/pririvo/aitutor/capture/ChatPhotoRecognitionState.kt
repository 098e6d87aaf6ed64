package cn.pririvo.aitutor.capture

import cn.pririvo.aitutor.core.recognition.RecognitionDraft

/**
 * What ChatPhotoRecognition shows: the draft once recognized, the last failure, and whether a
 * confirm is being saved.
 */
data class ChatPhotoRecognitionState(
    val draft: RecognitionDraft? = null,
    val error: String? = null,
    val saving: Boolean = false,
)
