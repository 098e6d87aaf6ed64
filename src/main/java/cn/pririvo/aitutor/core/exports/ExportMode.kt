/*
 * Names two export modes; @Serializable lets kotlinx.serialization encode a chosen mode by its
 * name.
 */
package cn.pririvo.aitutor.core.exports

import kotlinx.serialization.Serializable

@Serializable
enum class ExportMode {
    COMPLETE,
    PROGRESS,
}
