/*
 * Labels a student's chat text for the tutoring flow. studentResponseFor picks a response
 * category, and intentForMessage may override the selected study intent. Both trim the text and
 * rely only on regex checks, where the first rule that matches decides.
 */
package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.tutoring.StudyIntent

/**
 * Classifies a student's message as "SOLVED", "NO_IDEA", "ATTEMPT" or "MESSAGE".
 */
fun studentResponseFor(text: String, awaitingStudent: Boolean): String {
    val normalized = text.trim()
    val attemptRegex =
        Regex("""(?:我的答案|我算得|我得到|我选|答案是|答案为)\s*[：:是为]?\s*[A-Za-z0-9$\\（(负正-]""")
    // A stated answer counts as solved even when no reply is awaited. A bare option list such as
    // "A, C" counts only while the student is awaited.
    if (attemptRegex.containsMatchIn(normalized)) return "SOLVED"
    if (awaitingStudent && Regex("""^[A-Ha-h](?:[\s,，、]*[A-Ha-h])*[。.!！]?$""").matches(normalized)) {
        return "SOLVED"
    }
    if (!awaitingStudent) return "MESSAGE"

    val noIdeaRegex = Regex("""没有思路|暂无思路|想不出来|想不出|不会做|不知道怎么|仍然不会|还是不会""")
    if (noIdeaRegex.containsMatchIn(normalized)) return "NO_IDEA"

    val polite = Regex("""^(?:我想|我要|请|直接|看|给|给我|告诉我|答案|完整|解析|讲解|不要提问|，|。|！|!|吧|了|等一下|稍等|继续|好的|谢谢)+$""")
    if (polite.matches(normalized)) return "MESSAGE"

    // Text ending in a question mark is never an attempt, even if it contains an equation.
    if (!normalized.endsWith("？") && !normalized.endsWith("?")) {
        val attempt = Regex("""我的(想法|思路|尝试|答案)|我(想|试|认为|觉得|算|写|猜)|[a-zA-Z0-9\u4e00-\u9fff]\s*[=＝]""")
        if (attempt.containsMatchIn(normalized)) return "ATTEMPT"
    }
    return "MESSAGE"
}

fun intentForMessage(text: String, selected: StudyIntent): StudyIntent {
    val normalized = text.trim()
    // A leading request for explanation switches to CONCEPT whatever intent was selected.
    if (Regex("""^(请|帮我|给我)?(讲解|讲讲|介绍|解释一下|什么是|我想了解|我想学习)""").containsMatchIn(normalized) ||
        Regex("""知识点.*(讲解|解释)""").containsMatchIn(normalized)
    ) {
        return StudyIntent.CONCEPT
    }
    return selected
}
