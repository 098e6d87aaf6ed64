package cn.pririvo.aitutor.help

/** 一行已排好的正文：[kind] 决定渲染档，[text] 是文字。 */
data class HelpLine(
    val kind: HelpLineKind,
    val text: String,
    /** 可被跳转到的锚点 id；无则为 null。 */
    val anchor: String? = null,
    /** 答案文字；无则为 null。 */
    val answer: String? = null,
)
