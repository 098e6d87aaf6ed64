package cn.pririvo.aitutor.core.tutoring

// A claim in an answer text: its start/end offsets and the claim text.
internal data class ClaimSpan(val start: Int, val end: Int, val text: String)
