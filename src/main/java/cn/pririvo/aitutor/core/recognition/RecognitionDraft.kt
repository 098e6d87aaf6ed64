package cn.pririvo.aitutor.core.recognition

import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.SkillRef
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * 一次“整理这道题”的解读草稿。
 *
 *  - [purpose] 标明这是整理题目材料还是练习后纠错
 *  - [missingQuestion] 标明是否缺稳定题干
 */
@Serializable
data class RecognitionDraft(
    /** 已抽取的题干。 */
    val questionText: String,
    /** 模型已有解题 step。 */
    val steps: List<RecognizedSpan>,
    /** 已知条件。 */
    val conditions: JsonObject,
    /** 模型识别涉及的图片页。 */
    val pages: List<PhotoPage>,
    /** 关联的任务 id，可为空。 */
    val linkedTaskId: String?,
    /** 当前解读所在工作区。 */
    val workspaceId: String,
    /** 本轮运行的 capture purpose。 */
    val purpose: CapturePurpose,
    /** typed 记录引用。 */
    val ref: RecordRef,
    /** 无稳定题干。 */
    val missingQuestion: Boolean,
    /** 题号 / 图号 / 规律列描述。 */
    val questionRegions: List<RecognizedSpan>,
    /** 识别出的题目；缺省为空。 */
    val questions: List<RecognizedQuestion> = emptyList(),
    /** 结果携带的 Skill 引用；缺省为空。 */
    val skillRef: SkillRef? = null,
)
