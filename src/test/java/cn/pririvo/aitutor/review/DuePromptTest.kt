/*
 * Checks duePrompt and notificationBody against a small inline copy table. The first test shows
 * that the title counts every due item while only two names are listed. In the case where both
 * outcomes are UNRESOLVED, the merged text and flag are used. The second test shows that the body
 * joins three names with 、.
 */
package cn.pririvo.aitutor.review

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.review.DueKnowledge
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class DuePromptTest {
    private val copy = UiCopy.parse(
        """{"schemaVersion":1,"strings":{"shell.dueToast.title":"{n} due","shell.dueToast.merged":"{n} wrong","notify.body":"Review {names}"}}""",
    )
    private val at = OffsetDateTime.parse("2026-01-01T08:00:00+08:00")
    /**
     * Only fractions has a display name; the results expect the other ids to show their last
     * dot-separated segment, such as "angles".
     */
    private val names = mapOf("k.math.fractions" to "Fractions")

    private fun due(id: String, outcome: String?) = DueKnowledge(id, "math", at, outcome)

    @Test
    fun promptCountsEveryDueItemAndNamesTheFirstTwo() {
        // Three items with mixed outcomes: {n} becomes 3, the names stop at two, and the merged
        // flag stays false.
        val prompt = duePrompt(copy, listOf(due("k.math.fractions", "UNRESOLVED"), due("k.math.angles", "ASSISTED"), due("k.math.ratio", null)), names)
        assertEquals(DuePrompt("3 due", listOf("Fractions", "angles"), false), prompt)
        val merged = duePrompt(copy, listOf(due("k.math.fractions", "UNRESOLVED"), due("k.math.angles", "UNRESOLVED")), names)
        assertEquals(DuePrompt("2 wrong", listOf("Fractions", "angles"), true), merged)
    }

    @Test
    fun notificationBodyNamesAtMostThree() {
        val body = notificationBody(copy, listOf("k.math.fractions", "k.math.a", "k.math.b", "k.math.c").map { due(it, null) }, names)
        assertEquals("Review Fractions、a、b", body)
    }
}
