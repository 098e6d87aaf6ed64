package cn.pririvo.aitutor.core.materials

import cn.pririvo.aitutor.skill.api.ContentBlock
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownPartsTest {
    @Test
    fun tablesOutsideCodeSplitIntoTableBlocks() {
        val parts = NativeMarkdownParts.split("Before\n\n| x | y |\n|---|:-:|\n| 1 | a\\|b |\n| 2 |\n\n```\n| c | d |\n|---|---|\n```")
        assertEquals(
            listOf(
                ContentBlock.Text("Before"),
                ContentBlock.Table(listOf("x", "y"), listOf(listOf("1", "a|b"), listOf("2", ""))),
                ContentBlock.Text("```\n| c | d |\n|---|---|\n```"),
            ),
            parts,
        )
    }

    @Test
    fun streamBufferReleasesOnlyClosedBlocks() {
        val buffer = MarkdownStreamBuffer()
        assertEquals(emptyList<String>(), buffer.update("First par"))
        assertEquals(listOf("First part"), buffer.update("First part\n\n$$\nx\n\ny\n"))
        // A blank line inside an open formula closes nothing until the formula ends.
        assertEquals(listOf("First part", "$$\nx\n\ny\n$$"), buffer.update("First part\n\n$$\nx\n\ny\n$$\n\nTail"))
        // A new reply starts over.
        assertEquals(listOf("Other"), buffer.update("Other\n\n"))
    }
}
