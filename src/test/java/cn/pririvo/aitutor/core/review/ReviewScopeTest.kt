/*
 * Checks that ReviewScope's in operator treats the range as half-open over parsed instants, and
 * that a range whose start equals its end is refused.
 */
package cn.pririvo.aitutor.core.review

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReviewScopeTest {
    @Test
    fun rangeIncludesItsStartExcludesItsEndAndComparesInstants() {
        val scope = ReviewScope("w", setOf("math"), emptySet(), "2026-03-01T00:00:00+08:00", "2026-03-08T00:00:00+08:00")
        assertTrue("2026-03-01T00:00:00+08:00" in scope)
        // The same instant as the end, written in another offset, is still outside.
        assertFalse("2026-03-07T16:00:00Z" in scope)
        assertTrue("2026-03-07T15:59:59Z" in scope)
        assertFalse("2026-02-28T23:59:59+08:00" in scope)
        assertTrue(runCatching { ReviewScope("w", setOf("math"), emptySet(), "2026-03-08T00:00:00+08:00", "2026-03-08T00:00:00+08:00") }.isFailure)
    }
}
