package cn.pririvo.aitutor.skill.packages

import cn.pririvo.aitutor.skill.api.SkillManifest
import cn.pririvo.aitutor.skill.api.SkillRef
import java.nio.file.Path

/** 一次通过校验的包及其暂存目录 [stagingDir]。 */
data class VerifiedBundle(
    val ref: SkillRef,
    val manifest: SkillManifest,
    val stagingDir: Path,
)
