package cn.pririvo.aitutor.skill.packages

import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.api.TaskKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ActiveBundleIndexTest {
    private val a = SkillRef("tutor", "1.0.0", "a".repeat(64))
    private val b = SkillRef("tutor", "1.1.0", "b".repeat(64))
    private val c = SkillRef("tutor", "0.9.0", "c".repeat(64))
    private val index = ActiveBundleIndex(b, a, mapOf(TaskKey("w", "t") to c), listOf(a, b, c))

    @Test
    fun encodesAndDecodesWholeAndRetainsActivePreviousAndBound() {
        assertEquals(index, ActiveBundleIndex.decode(index.encode()))
        assertEquals(ActiveBundleIndex(), ActiveBundleIndex.decode(ActiveBundleIndex().encode()))
        assertEquals(setOf(a, b, c), index.retained())
        assertEquals(setOf(a), ActiveBundleIndex(active = a, identities = listOf(a, b)).retained())
    }

    @Test
    fun editedOrUnsafeIndexIsRefused() {
        val edited = index.encode().decodeToString().replace("1.1.0", "1.2.0").toByteArray()
        assertThrows(IllegalArgumentException::class.java) { ActiveBundleIndex.decode(edited) }
        val unsafe = ActiveBundleIndex(active = SkillRef("..", "1.0.0", "a".repeat(64))).encode()
        assertThrows(IllegalArgumentException::class.java) { ActiveBundleIndex.decode(unsafe) }
        assertThrows(IllegalArgumentException::class.java) { ActiveBundleIndex.validateRef(a.copy(sha256 = "A".repeat(64))) }
    }
}
