/*
 * Orders learning exports so that those in COMPLETE mode come before any other mode.
 */
package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.exports.ExportMode

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class CompleteFirstComparator : Comparator<LearningExport> {
    /**
     * COMPLETE maps to 0 and every other mode to 1, so two non-COMPLETE exports tie.
     */
    override fun compare(left: LearningExport, right: LearningExport): Int =
        compareValues(
            if (left.mode == ExportMode.COMPLETE) 0 else 1,
            if (right.mode == ExportMode.COMPLETE) 0 else 1,
        )
}
