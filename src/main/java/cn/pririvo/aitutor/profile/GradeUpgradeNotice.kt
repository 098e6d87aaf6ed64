/*
 * Holds one grade change, its source and target grades, and the rendered message.
 */
package cn.pririvo.aitutor.profile

import cn.pririvo.aitutor.core.profile.GradeAdvance

internal data class GradeUpgradeNotice(
    val from: GradeAdvance,
    val to: GradeAdvance,
    // 展示文案，由词典拼装一次，展示时直接渲染
    val message: String,
)
