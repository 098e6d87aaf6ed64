/*
 * Checks what a model configuration can actually do by sending small text, image and tool-use
 * requests through the gateway and comparing each reply with an exact expected answer. check runs
 * the text probe, then two image rounds, then a two-turn tool round trip, all through a local
 * attempt helper. That helper sorts each outcome into passed, failed (wrong content) or unmeasured
 * (an exception). The rounds share lists of failure codes, unmeasured dimensions and notes, plus
 * the first non-null transport cause. Usability depends on the role, and forRole recomputes it
 * from stored results for another role.
 */
package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.Mode
import cn.pririvo.aitutor.skill.api.ToolResult
import cn.pririvo.aitutor.skill.api.ToolSpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.ByteArrayInputStream
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * 能力探针：对一个模型分别发文字、图片、工具三类小请求，报告它实际做到的。
 */
class CapabilityProbe(
    private val gateway: ModelGateway,
    private val assets: AssetStore,
    private val workspaceId: String,
    private val random: SecureRandom = SecureRandom(),
) {
    suspend fun check(config: ModelConfig, role: ModelRole): ProbeReport {
        val notes = mutableListOf<String>()
        val failureCodes = mutableListOf<String>()
        val unmeasured = mutableListOf<String>()
        var failureCause: String? = null

        // 通道异常记为未测，内容不符记为失败
        suspend fun attempt(dimension: String, probe: suspend (report: (String) -> Unit) -> Boolean): Judgement {
            // Filled only through the report callback, so a note is kept only if the probe
            // reported something before it returned false or threw.
            var detail: String? = null
            return try {
                if (probe { detail = it }) Judgement.PASSED else {
                    failureCodes += "${dimension}_UNSUPPORTED"
                    detail.noted(notes, dimension)
                    Judgement.FAILED
                }
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the caller's coroutine is not recorded as an
                // unmeasured dimension.
                throw exception
            } catch (failure: ModelFailure) {
                failureCodes += "${dimension}_${failure.code}"
                // IMAGE runs twice, but each dimension appears at most once here; failure codes
                // can still repeat, for example IMAGE_FAILED;IMAGE_FAILED.
                if (dimension !in unmeasured) unmeasured += dimension
                // Keeps the first non-null cause; later failures do not overwrite it.
                failureCause = failureCause ?: failure.transportCause()
                detail.noted(notes, dimension)
                Judgement.UNMEASURED
            } catch (exception: Exception) {
                failureCodes += "${dimension}_FAILED"
                if (dimension !in unmeasured) unmeasured += dimension
                detail.noted(notes, dimension)
                Judgement.UNMEASURED
            }
        }

        val textJudgement = attempt("TEXT") { report ->
            val text = gateway.complete(config, request(listOf(ContentBlock.Text("请用文字块只写：文字检测通过"))))
                .judged()
            report(text)
            text == "文字检测通过"
        }
        val textPassed = textJudgement == Judgement.PASSED

        var imagePasses = 0
        var imageFails = 0
        // Each round draws a fresh random challenge. Pass plus unmeasured gives imagePassed true,
        // pass plus fail gives false, and two unmeasured rounds give false.
        repeat(2) {
            val judgement = attempt("IMAGE") { report ->
                val challenge = VisionChallenge(random)
                // The PNG is stored in the workspace first because the image block refers to it
                // only by asset id.
                val asset = assets.importAsset(workspaceId, ByteArrayInputStream(challenge.png()), "image/png")
                val text = gateway.complete(
                    config,
                    request(
                        listOf(
                            ContentBlock.Text("图片是三行三列色块。请按从上到下、每行从左到右的顺序，用文字块只写九个颜色名称，以英文逗号分隔。颜色从红、绿、蓝、黄、黑、白中选择。"),
                            ContentBlock.Image(asset.id, ""),
                        ),
                    ),
                ).judged()
                report("expected=${challenge.expected.joinToString(",")} answer=$text")
                challenge.matches(text)
            }
            when (judgement) {
                Judgement.PASSED -> imagePasses++
                Judgement.FAILED -> imageFails++
                Judgement.UNMEASURED -> Unit
            }
        }
        // 图片需至少通过一次且没有一次失败；未测的轮次不计
        val imagePassed = imageFails == 0 && imagePasses > 0

        val toolJudgement = attempt("TOOL") { report ->
            val token = UUID.randomUUID().toString()
            val spec = ToolSpec(
                "probe_echo",
                1,
                Json.parseToJsonElement("""{"type":"object","properties":{"token":{"type":"string"}},"required":["token"],"additionalProperties":false}""").jsonObject,
            )
            val first = request(
                listOf(ContentBlock.Text("调用 probe_echo，token 设置为 $token；收到工具结果后用文字块只写结果 payload.marker。")),
                tools = listOf(spec),
            )
            val firstReply = gateway.complete(config, first)
            // singleOrNull is null for zero calls and also for two or more, so a reply with
            // several calls fails the check below.
            val call = firstReply.calls.singleOrNull()
            val calls = firstReply.calls.joinToString(",") { "${it.name}(${it.arguments})" }
            // The note shows the tool calls when there are any, otherwise the reply's text.
            report(if (calls.isBlank()) firstReply.judged() else calls)
            // The arguments must equal exactly {"token": token}, so any extra key or changed value
            // counts as a failure.
            if (call == null || call.name != "probe_echo" || call.arguments != buildJsonObject { put("token", token) }) {
                false
            } else {
                val marker = "回传-${UUID.randomUUID()}"
                // Replays the first messages, then an assistant turn carrying the calls and
                // continuation, then a tool result tied to call.id. The model can only learn the
                // fresh marker from that result.
                val second = first.copy(
                    messages = first.messages + ModelMessage("assistant", emptyList(), calls = firstReply.calls, continuation = firstReply.continuation) +
                        ModelMessage("tool", emptyList(), results = listOf(ToolResult(call.id, "ok", buildJsonObject { put("marker", marker) }))),
                )
                val secondReply = gateway.complete(config, second)
                // An exact match with no trimming, like the text check, so surrounding spaces or
                // punctuation fail.
                secondReply.judged() == marker
            }
        }
        val toolPassed = toolJudgement == Judgement.PASSED

        return ProbeReport(
            usableFor(role, textPassed, imagePassed),
            textPassed,
            imagePassed,
            toolPassed,
            failureCodes.takeIf { it.isNotEmpty() }?.joinToString(";"),
            unmeasured.toList(),
            notes.toList(),
            failureCause,
        )
    }

    private fun String?.noted(notes: MutableList<String>, dimension: String) {
        // At most three notes across all dimensions; whitespace runs collapse to one space and
        // each note is cut to 200 characters.
        if (this != null && notes.size < 3) notes += "$dimension:${replace(Regex("\\s+"), " ").trim().take(200)}"
    }

    private fun request(
        blocks: List<ContentBlock>,
        tools: List<ToolSpec> = emptyList(),
    ) = ModelRequest(
        workspaceId = workspaceId,
        taskId = "capability-probe",
        messages = listOf(ModelMessage(role = "user", blocks = blocks)),
        tools = tools,
        allowedModes = setOf(Mode.HINT),
        requestId = UUID.randomUUID().toString(),
    )

    /**
     * Joins the markdown of text blocks only. A missing draft yields an empty string, which never
     * matches any expected answer.
     */
    private fun ModelReply.judged(): String = draft?.blocks?.filterIsInstance<ContentBlock.Text>()?.joinToString("") { it.markdown }.orEmpty()
}

/** A solver needs working text; a vision model must also read images. */
fun usableFor(role: ModelRole, text: Boolean, images: Boolean): Boolean = when (role) {
    ModelRole.SOLVER -> text
    // A vision model with working text but failed images, say text true and images false, is not
    // usable.
    ModelRole.VISION -> text && images
}

/** The report as it stands for [role]: usable is recomputed from its text and images. */
fun forRole(report: ProbeReport, role: ModelRole): ProbeReport =
    report.copy(usable = usableFor(role, report.text, report.images))
