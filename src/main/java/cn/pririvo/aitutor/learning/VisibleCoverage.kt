package cn.pririvo.aitutor.learning

internal class VisibleCoverage {
    private var width = 0
    private var height = 0
    private val intervals = mutableListOf<Pair<Float, Float>>()

    /**
     * Records the vertical span [top, bottom] of a strip that covers the full width of a
     * [sourceWidth] x [sourceHeight] surface. A change of surface size discards earlier spans.
     * Returns true once the merged spans cover the whole height.
     */
    fun observe(
        sourceWidth: Int,
        sourceHeight: Int,
        left: Float,
        right: Float,
        top: Float,
        bottom: Float,
    ): Boolean {
        // A size change drops spans measured against the old surface, even when this strip is then
        // rejected.
        if (sourceWidth != width || sourceHeight != height) {
            width = sourceWidth
            height = sourceHeight
            intervals.clear()
        }
        // Only strips reaching within half a pixel of both side edges count; a size of zero or
        // less never counts.
        if (sourceWidth <= 0 || sourceHeight <= 0 || left > 0.5f || right < sourceWidth - 0.5f) {
            return false
        }
        val start = top.coerceIn(0f, sourceHeight.toFloat())
        val end = bottom.coerceIn(0f, sourceHeight.toFloat())
        if (end <= start) return false
        intervals += start to end
        val merged = mutableListOf<Pair<Float, Float>>()
        intervals.sortedBy { it.first }.forEach { current ->
            val last = merged.lastOrNull()
            // Spans up to 0.5 apart merge, e.g. [0, 100] and [100.4, 180] become [0, 180].
            if (last != null && current.first <= last.second + 0.5f) {
                merged[merged.lastIndex] = last.first to maxOf(last.second, current.second)
            } else {
                merged += current
            }
        }
        intervals.clear()
        intervals.addAll(merged)
        // Covered only when one merged span runs from at most 0.5 to at least height - 0.5.
        return merged.size == 1 && merged[0].first <= 0.5f &&
            merged[0].second >= sourceHeight - 0.5f
    }
}
