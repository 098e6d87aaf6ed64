/*
 * Level to apply after landing: set a value, which may be null, or keep the current one.
 */
package cn.pririvo.aitutor.models

sealed interface LevelAfterLanding {
    data class Set(val level: String?) : LevelAfterLanding
    data object Keep : LevelAfterLanding
}
