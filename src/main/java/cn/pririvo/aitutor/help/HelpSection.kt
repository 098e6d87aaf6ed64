package cn.pririvo.aitutor.help

/** 目录里的一条：章节标题 + 跳转锚点。 */
data class HelpSection(
    val title: String,
    val anchor: String,
)
