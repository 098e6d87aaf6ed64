package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.exam.ExamPaper
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelGateway
import cn.pririvo.aitutor.core.models.ModelMessage
import cn.pririvo.aitutor.core.models.ModelRequest
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.Mode
import cn.pririvo.aitutor.skill.packages.TeachingBundle
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import java.util.UUID

/** Bridges [ExamGrader] onto the model gateway.  The system prompt is built
 * from the teaching bundle of the exam, and the paper plus the student's
 * answers go to the model as JSON.
 * A reply with tool calls or without a draft throws. */
class GatewayExamGrader(
    private val gateway: ModelGateway,
    private val config: () -> ModelConfig,
    private val bundle: (workspaceId: String, examId: String) -> TeachingBundle,
) : ExamGrader {
    override suspend fun mark(
        workspaceId: String,
        examId: String,
        paper: ExamPaper,
        answers: Map<String, String>,
    ): List<ExamMark> {
        val system = examGraderSystemPrompt(bundle(workspaceId, examId))
        val reply =
            gateway.complete(
                config(),
                ModelRequest(
                    workspaceId = workspaceId,
                    taskId = examId,
                    messages =
                        listOf(
                            ModelMessage("system", listOf(ContentBlock.Text(system))),
                            ModelMessage("user", listOf(ContentBlock.Text(paperJson(paper, answers)))),
                        ),
                    emptyList(),
                    allowedModes = setOf(Mode.FEEDBACK),
                    requestId = UUID.randomUUID().toString(),
                ),
            )
        // Throws IllegalArgumentException when the model asks for tools or returns no draft. No
        // tools are offered and only FEEDBACK mode is allowed, so a usable grading reply must be a
        // draft.
        require(reply.calls.isEmpty() && reply.draft != null) { "EXAM_GRADING_DRAFT_REQUIRED" }

        // The check above already proves the draft is non-null; this only yields a non-null value.
        val draft = requireNotNull(reply.draft)
        // A missing or non-array "questions" field gives an empty list, so no marks are returned.
        val questions =
            draft.data["questions"] as? JsonArray ?: emptyList()
        // Non-object entries and entries with a missing or blank id are dropped, so some questions
        // may get no mark. Missing or non-integer points become 0, and a missing explanation
        // becomes "". Points are not checked against the question's maximum.
        return questions.mapNotNull { entry ->
            val node = entry as? JsonObject ?: return@mapNotNull null
            val id = (node["id"] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank)
                ?: return@mapNotNull null
            ExamMark(
                questionId = id,
                points = (node["points"] as? JsonPrimitive)?.intOrNull ?: 0,
                explanation = (node["explanation"] as? JsonPrimitive)?.contentOrNull ?: "",
            )
        }
    }

    private fun paperJson(
        paper: ExamPaper,
        answers: Map<String, String>,
    ): String = buildJsonObject {
        put("subjectId", paper.subjectId)
        put("totalPoints", paper.totalPoints)
        put(
            "questions",
            buildJsonArray {
                paper.questions.forEach { q ->
                    add(
                        buildJsonObject {
                            put("id", q.id)
                            put("type", q.type.name)
                            put("stem", q.stem)
                            put("points", q.points)
                            // The reference answer and rubric go to the model with the student's
                            // answer.
                            put("answer", q.answer)
                            put("rubric", q.rubric)
                            // An unanswered question is sent with an empty studentAnswer rather
                            // than being left out.
                            put("studentAnswer", answers[q.id].orEmpty())
                        },
                    )
                }
            },
        )
    }.toString()
}
