/*
 * Computes the scroll offsets for a stepwise sweep of a column and the list of positions to retry.
 */
package cn.pririvo.aitutor.learning

fun presentationOffsets(
    start: Int,
    max: Int,
    columnHeight: Int,
    limit: Int = 64
): List<Int> {
    if (max <= start) return emptyList()
    val visible = columnHeight - max
    // Example: start 0, max 1000, columnHeight 1400 gives visible 400 and step 300, which yields
    // 0, 300, 600, 900, 1000. The loop stops once the list holds more than limit entries.
    val step = if (visible > 0) maxOf(1, visible * 3 / 4) else maxOf(1, max)
    val offsets = mutableListOf(start)
    var next = start
    while (next < max && offsets.size <= limit) {
        next = if (max - next <= step) max else next + step
        offsets += next
    }
    return offsets
}

/**
 * The current value comes first, followed by attempts − 1 zeros. For example, current 5 with 3
 * attempts gives [5, 0, 0].
 */
fun presentationAttempts(current: Int, attempts: Int = 3): List<Int> =
    listOf(current) + List(if (attempts > 1) attempts - 1 else 0) { 0 }
