package cn.pririvo.aitutor.skill.tools

import cn.pririvo.aitutor.skill.api.ToolCall
import cn.pririvo.aitutor.skill.api.ToolContext
import cn.pririvo.aitutor.skill.api.ToolResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ToolRegistryTest {
    private val registry = ToolRegistry().apply {
        ToolRegistry.specs.values.forEach { spec ->
            register(object : ToolHandler {
                override val spec = spec
                override suspend fun execute(args: JsonObject, context: ToolContext) = ToolResult("c", "ok", args)
            })
        }
    }

    private fun call(name: String, args: String, version: Int = 1) =
        ToolCall("call_1", name, version, Json.parseToJsonElement(args).jsonObject)

    @Test
    fun resolvesByNameAndVersionOnly() {
        assertEquals(setOf("records.search", "materials.render", "practice.create", "review.build", "assessment.save"), ToolRegistry.specs.keys)
        assertSame(ToolRegistry.specs["review.build"], registry.resolve(call("review.build", "{}"))?.spec)
        assertNull(registry.resolve(call("review.build", "{}", version = 2)))
        assertNull(registry.resolve(call("records.delete", "{}")))
    }

    @Test
    fun acceptsOnlyArgumentsThatFitTheSchema() {
        assertTrue(registry.accepts(call("review.build", """{"setCount":3,"approvedScopeId":"s1"}""")))
        assertTrue(registry.accepts(call("materials.render", """{"kind":"blocks","source":{"blocks":[]}}""")))
        assertFalse(registry.accepts(call("review.build", """{"setCount":"3","approvedScopeId":"s1"}""")))
        assertFalse(registry.accepts(call("review.build", """{"setCount":3}""")))
        assertFalse(registry.accepts(call("records.search", """{"query":"x","limit":5}""")))
        assertFalse(registry.accepts(call("records.search", """{"query":"x"}""", version = 2)))
    }

    @Test
    fun identityAdmitsUuidsDigestsAndProviderCallIdsButNoPaths() {
        listOf("0f8c2d6e-1b2a-4c3d-9e8f-001122334455", "a".repeat(64), "call_AbC123", "fc-1").forEach {
            assertTrue(it, ToolRegistry.identity.matches(it))
        }
        listOf("", "../x", "a/b", "a b").forEach { assertFalse(it, ToolRegistry.identity.matches(it)) }
    }
}
