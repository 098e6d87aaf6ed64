/*
 * Reads the guide from the module's source tree and checks it with helpSections and parseHelp.
 */
package cn.pririvo.aitutor.help

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The shipped guide carries the provider set-up sections the model screen links to. */
class HelpGuideTest {
    private val guide = File("src/main/assets/help/user-guide.md").readText()
    private val providers = listOf("configure-ai-deepseek", "configure-ai-doubao", "configure-ai-qwen")

    @Test
    fun guideHasAProviderSectionForEachAnchor() {
        val anchors = helpSections(guide).map { it.anchor }
        assertTrue(anchors.toString(), anchors.containsAll(providers))
        val headings = parseHelp(guide).filter { it.anchor in providers }
        // Equality with the list means each anchor's heading appears once, in this order.
        assertEquals(providers, headings.map { it.anchor })
        assertTrue(headings.all { it.kind == HelpLineKind.SECTION && it.text.startsWith("设置 AI 服务") })
    }
}
