/*
 * Maps a teacher id to the fixed specialist practice activities offered for that teacher. Teacher
 * ids that share the same activities are grouped in one branch, and each activity pairs a short id
 * with a prompt text. An unrecognised id falls to the else branch and returns an empty list, so
 * callers must handle a teacher with no activities.
 */
package cn.pririvo.aitutor.core.tutoring

object SpecialistActivities {
    /**
     * Matching is exact and case-sensitive, so "Mathematics" or " mathematics" gets an empty list.
     * "english" and "chinese" get two activities, and every other listed id gets one.
     */
    fun forTeacher(teacher: String): List<SpecialistActivity> = when (teacher) {
        "english", "chinese" -> listOf(
            SpecialistActivity("revision", "请指导我修改一篇习作。先请我提供原稿和写作要求，保留原稿，逐处给依据，让我自己提交修订稿；对比两稿，不代写整篇，不把润色当独立掌握。"),
            SpecialistActivity("reading", "请用一小段适合当前年级的材料进行阅读训练，让我先作答，再引用原文解释依据。"),
        )

        "physics", "biology", "chemistry", "science" -> listOf(
            SpecialistActivity("experiment", "请做一个纸面实验设计练习，先让我提出假设、变量和对照，再评价证据。不声称已做真实实验，不布置危险操作。"),
        )

        "morality", "politics", "history", "geography" -> listOf(
            SpecialistActivity("evidence", "请做一个材料论证练习，先提供或让我上传材料，再让我区分事实、观点与证据；评价结论是否被材料支持。"),
        )

        "labor", "general-technology" -> listOf(
            SpecialistActivity("design", "请让我提供设计草图或操作计划，按需求、约束、步骤与安全检查提出修订建议；未现场观察，不评定实际操作熟练度。"),
        )

        "visual-art" -> listOf(
            SpecialistActivity("art-review", "请让我上传作品图片和创作目标，按构图、色彩和表达逐项反馈，保留原作，指导我提交修订作品；不把审美偏好当唯一标准。"),
        )

        "mathematics" -> listOf(
            SpecialistActivity("worked-example", "请围绕当前知识点给一个分步示例，再给一道结构不同的题让我独立作答，答案分开保存。"),
        )

        "music" -> listOf(
            SpecialistActivity("score-reading", "请根据我提供的乐谱图片或文字训练节奏与乐理；先让我解释，再纠错。没有音频，不评判演唱或发音。"),
        )

        "physical-education" -> listOf(
            SpecialistActivity("movement-plan", "请指导我理解运动规则和制定适龄活动计划。只根据文字或图片讨论，未观察完整动作，不给动作准确度或体能评分。"),
        )

        "information" -> listOf(
            SpecialistActivity("code-review", "请让我提供程序与预期行为，指导我手工跟踪变量和设计测试用例。代码未运行，不声称执行通过或实际输出。"),
        )

        else -> emptyList()
    }
}
