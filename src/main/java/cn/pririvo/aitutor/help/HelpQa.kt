package cn.pririvo.aitutor.help

/** 一条 FAQ 问答：问句 + 答段。 */
data class HelpQa(
    val question: String,
    val answer: String,
)
