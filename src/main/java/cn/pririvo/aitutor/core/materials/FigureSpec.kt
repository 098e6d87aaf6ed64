package cn.pririvo.aitutor.core.materials

import kotlinx.serialization.Serializable

/** Typed figure model used by strict validation. */
@Serializable
data class FigureSpec(
    val kind: String,
    val primitives: List<Primitive>,
    val units: Map<String, String> = emptyMap(),
    val caption: String = "",
)
