/*
 * Checks how UiCopy.parse reads values and how lookups behave: non-string, blank and null values,
 * named placeholder substitution in format, and the inputs that parse rejects with
 * IllegalArgumentException.
 */
package cn.pririvo.aitutor.copy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UiCopyTest {
    @Test
    fun missingOrBlankKeyShowsPlaceholderAndIsReportedOnce() {
        val reported = mutableListOf<String>()
        // The number 3 is read as the text "3", while the blank string and JSON null both count as
        // missing and show the key in angle brackets.
        val copy = UiCopy.parse("""{"schemaVersion":1,"strings":{"a":"甲","b":" ","n":3,"x":null}}""") { reported += it }
        assertEquals("甲", copy["a"])
        assertEquals("3", copy["n"])
        assertEquals("⟨b⟩", copy["b"])
        assertEquals("⟨x⟩", copy["x"])
        // A second lookup of x must not report it again, so the reported list stays b then x.
        copy["x"]
        assertEquals(listOf("b", "x"), reported)
    }

    @Test
    fun formatReplacesPassedPlaceholdersInOnePass() {
        val copy = UiCopy.parse("""{"schemaVersion":1,"strings":{"k":"Hi {name}, {n}"}}""")
        // The value inserted for {name} is itself "{n}" and is not expanded again, so substitution
        // passes over the template once.
        assertEquals("Hi {n}, {n}", copy.format("k", "name" to "{n}"))
    }

    @Test
    fun wrongSchemaOrShapeIsRejected() {
        assertThrows(IllegalArgumentException::class.java) { UiCopy.parse("""{"schemaVersion":2,"strings":{}}""") }
        assertThrows(IllegalArgumentException::class.java) { UiCopy.parse("""{"schemaVersion":1}""") }
        assertThrows(IllegalArgumentException::class.java) { UiCopy.parse("[1]") }
        assertThrows(IllegalArgumentException::class.java) { UiCopy.parse("{") }
    }
}
