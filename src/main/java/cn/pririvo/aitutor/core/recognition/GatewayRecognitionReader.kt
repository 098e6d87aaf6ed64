/*
 * Turns photo pages into structured recognition data by sending them to a model gateway in one
 * system-plus-images request and returning the draft's data. read pins resources and hands them to
 * readPinned, so callers holding pinned resources can reuse them. Model and resources are supplied
 * as functions and called per use.
 */
package cn.pririvo.aitutor.core.recognition

import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelGateway
import cn.pririvo.aitutor.core.models.ModelMessage
import cn.pririvo.aitutor.core.models.ModelRequest
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.Mode
import kotlinx.serialization.json.JsonObject
import java.util.UUID

class GatewayRecognitionReader(
    private val gateway: ModelGateway,
    private val model: () -> ModelConfig,
    private val resources: () -> RecognitionResources,
) : PinnedRecognitionReader {
    constructor(gateway: ModelGateway, model: () -> ModelConfig) :
        this(gateway, model, { RecognitionResources("") })

    override fun pin(): RecognitionResources = resources()

    override suspend fun read(workspaceId: String, pages: List<PhotoPage>, purpose: CapturePurpose, taskId: String?): JsonObject =
        readPinned(workspaceId, pages, purpose, taskId, pin())

    override suspend fun readPinned(workspaceId: String, pages: List<PhotoPage>, purpose: CapturePurpose, taskId: String?, resources: RecognitionResources): JsonObject {
        // A null skillRef selects the v1 schema tag; any skill reference selects v2.
        val schema = if (resources.skillRef == null) "recognition-v1" else "recognition-v2"
        // Blank parts are dropped, so a blank prompt leaves only the metadata line, e.g.
        // purpose=QUESTION;pageCount=2;schema=recognition-v1.
        val systemPrompt = listOf(resources.prompt, "purpose=$purpose;pageCount=${pages.size};schema=$schema")
            .filter { it.isNotBlank() }
            .joinToString("\n")
        val reply = gateway.complete(
            model(),
            ModelRequest(
                workspaceId,
                taskId ?: UUID.randomUUID().toString(),
                listOf(
                    ModelMessage("system", listOf(ContentBlock.Text(systemPrompt))),
                    ModelMessage("user", pages.map { ContentBlock.Image(it.selected.id, "page=${it.order}") }),
                ),
                emptyList(),
                setOf(Mode.HINT),
                UUID.randomUUID().toString(),
                false,
                true,
            ),
        )
        // The reply must have no tool calls and a draft that did not request completion; otherwise
        // require throws IllegalArgumentException.
        require(reply.calls.isEmpty() && reply.draft != null && !reply.draft.requestedCompletion)
        return reply.draft.data
    }
}
