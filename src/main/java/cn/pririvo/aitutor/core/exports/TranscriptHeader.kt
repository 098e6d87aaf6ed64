/*
 * Renders a transcript snapshot's header as Markdown, one line per field, with blank lines between
 * them. Most text values pass through markdownLiteral, so letters, digits and spaces stay as they
 * are and every other character becomes a numeric reference.
 */
package cn.pririvo.aitutor.core.exports

import kotlinx.serialization.json.jsonPrimitive

object TranscriptHeader {
    fun markdown(snapshot: TranscriptSnapshot): String {
        // A snapshot without a header fails here with IllegalArgumentException carrying
        // HEADER_UNAVAILABLE.
        val header = requireNotNull(snapshot.header) { "HEADER_UNAVAILABLE" }
        val taskRef = header.taskRef
        // A missing title or question number prints a placeholder. Each skillRefs entry must
        // contain id, version and sha256, or the !! throws. The fingerprint, revisions and sha256
        // are not escaped.
        return listOf(
            "# 星桥AI辅导",
            "科目：${header.subject.markdownLiteral()}",
            "题名：${header.title?.markdownLiteral() ?: "未记录"}",
            "题号：${header.questionNumber?.markdownLiteral() ?: "未记录"}（题目 ID：${snapshot.questionId.markdownLiteral()}）",
            "状态：${if (snapshot.mode == ExportMode.COMPLETE) "讲解完成 · 完整题目对话" else "进行中 · 学习进度导出"}",
            "截止时间：${header.cutoffAt.markdownLiteral()}",
            "快照版本：${snapshot.fingerprint}",
            "任务版本：${taskRef.id.markdownLiteral()} / v${taskRef.revision}",
            "档案版本：${snapshot.profileRefs.joinToString("；") { "${it.id.markdownLiteral()} / v${it.revision}" }}",
            "SKILL 版本：${snapshot.skillRefs.joinToString("；") { "${it["id"]!!.jsonPrimitive.content.markdownLiteral()} / ${it["version"]!!.jsonPrimitive.content.markdownLiteral()} / SHA256 ${it["sha256"]!!.jsonPrimitive.content}" }}",
        ).joinToString("\n\n")
    }

    // Writes every code point other than letters, digits and spaces as a numeric character reference.
    private fun String.markdownLiteral(): String =
        codePoints().toArray().joinToString("") { codePoint ->
            if (Character.isLetterOrDigit(codePoint) || codePoint == ' '.code) String(Character.toChars(codePoint)) else "&#$codePoint;"
        }
}
