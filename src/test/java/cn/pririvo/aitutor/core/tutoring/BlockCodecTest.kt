/*
 * Round-trips content blocks and teaching drafts through encodeBlocks, decodeBlocks and
 * encodeDraft, reading drafts back with FlowJson.draft as flows do. It also pins how the decoder
 * treats null fields, absent fields and unknown block types. The last test checks which written
 * arithmetic claims firstFalseArithmeticClaim reports.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.Mode
import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.flows.FlowJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class BlockCodecTest {
    /**
     * Text, math, image and table blocks, including an empty caption and an empty table cell, so
     * the round trip also covers empty strings.
     */
    private val blocks = listOf(
        ContentBlock.Text("先看条件"),
        ContentBlock.Math("\\frac{1}{2}", true),
        ContentBlock.Image("asset-1", ""),
        ContentBlock.Table(listOf("x", "y"), listOf(listOf("1", ""), listOf("2", "4"))),
    )

    @Test
    fun blocksAndDraftsSurviveTheWireAsFlowJsonReadsThem() {
        // Encoding to a tree, printing it and reparsing it mirrors reading blocks back from stored
        // text.
        assertEquals(blocks, decodeBlocks(Json.parseToJsonElement(encodeBlocks(blocks).toString())))
        val draft = TeachingDraft(Mode.HINT, blocks, mapOf("problem" to blocks.take(1)), listOf("c1"), emptyList(),
            buildJsonObject { put("n", JsonPrimitive(3)) }, false)
        assertEquals(draft, FlowJson.draft(encodeDraft(draft)))
    }

    @Test
    fun nullCaptionAndCellReadAsEmptyButUnknownTypesAndMissingKeysFail() {
        val read = decodeBlocks(Json.parseToJsonElement(
            """[{"type":"image","assetId":"a","caption":null},{"type":"table","headers":["h"],"rows":[[null]]}]"""))
        assertEquals(listOf(ContentBlock.Image("a", ""), ContentBlock.Table(listOf("h"), listOf(listOf("")))), read)
        // An unknown type fails with IllegalStateException, while a missing caption key fails with
        // IllegalArgumentException: null is accepted but an absent key is not.
        assertThrows(IllegalStateException::class.java) { decodeBlocks(Json.parseToJsonElement("""[{"type":"video"}]""")) }
        assertThrows(IllegalArgumentException::class.java) { decodeBlocks(Json.parseToJsonElement("""[{"type":"image","assetId":"a"}]""")) }
    }

    @Test
    fun arithmeticClaimsAreCheckedOnlyWhereTheyStandAlone() {
        assertEquals("3 × 4 = 13", firstFalseArithmeticClaim("所以 3 × 4 = 13。"))
        // Division by zero is reported as a false claim rather than raising.
        assertEquals("1/0 = 5", firstFalseArithmeticClaim("1/0 = 5"))
        // Rounded decimals such as 0.33 and 0.66 are not reported, and 12 ÷ 4 = 3 is true.
        assertNull(firstFalseArithmeticClaim("1/3 = 0.33，2/3 = 0.66，12 ÷ 4 = 3"))
        // A variable on either side of the equals sign keeps a claim from being checked.
        assertNull(firstFalseArithmeticClaim("3x + 2 = 8, 3 \\times 4 = 5x"))
    }
}
