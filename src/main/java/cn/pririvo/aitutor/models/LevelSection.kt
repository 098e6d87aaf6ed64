package cn.pririvo.aitutor.models

/**
 * What the level-picker section shows for the currently selected model, kept as a pure value so
 * its states can be covered by plain unit tests.
 */
internal sealed interface LevelSection {
    /** The selected model offers these levels. */
    data class Offered(val levels: List<String>) : LevelSection

    /** The reader is asked to pick a model first. */
    data object PickModelFirst : LevelSection

    /** The section is not shown. */
    data object Hidden : LevelSection
}
