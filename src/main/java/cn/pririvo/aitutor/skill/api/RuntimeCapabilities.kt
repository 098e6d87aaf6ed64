package cn.pririvo.aitutor.skill.api

/**
 * The plugin runtime's declared capabilities (checked against [SkillManifest] min/max ranges).
 *
 * engineApi levels 2 and 3 also include all lower levels; any other value stands only for itself.
 */
data class RuntimeCapabilities(
    val engineApi: Int,
    val tools: Map<String, Int>,
) {
    /** True when the manifest's engine range is semantically compatible with this runtime. */
    fun supportsEngine(manifest: SkillManifest): Boolean {
        val minRequired = manifest.engineMin
        val maxSupported = manifest.engineMax
        // Compatible when any level supported by this runtime falls within the manifest's declared range.
        val declaredLevels = when (engineApi) {
            2 -> setOf(1, 2)
            3 -> setOf(1, 2, 3)
            else -> setOf(engineApi)
        }
        // If engineMin exceeds engineMax, the range is empty and this always returns false.
        return declaredLevels.any { level -> level in minRequired..maxSupported }
    }
}
