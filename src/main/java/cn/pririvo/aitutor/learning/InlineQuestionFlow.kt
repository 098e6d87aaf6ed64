/*
 * Stores photo-question review sessions as revisioned "chat-question-review" records, at most one
 * per owner scope under a name-derived id, with an older shared "active" record still read.
 * prepare writes the student's photo message, saves a session without a draft, then saves it again
 * with the recognition draft reference. review, retry and close read the open session back from
 * the repository. ensureQueueInput records which student message and draft a question queue came
 * from, and bodyForQuestion later checks that provenance before building the opening text for one
 * queued question.
 */
package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.queue.QuestionQueue
import cn.pririvo.aitutor.core.queue.QuestionQueueStore
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.recognition.RecognitionDraft
import cn.pririvo.aitutor.core.recognition.RecognitionReader
import cn.pririvo.aitutor.core.recognition.RecognitionService
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.skill.api.SkillRef
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Keeps at most one open photo review session per owner scope. The photo input
 * message, OCR draft, queue input and question confirmation are stored as records.
 */
class InlineQuestionFlow(private val records: StudyRepository, assets: AssetStore, private val workspace: String) {
  constructor(graph: AppGraph, workspace: String) : this(graph.records, graph.assets, workspace)

  /**
   * Shares the repository with this flow; ensureQueueInput reads the stored queue through it to
   * compare with the caller's copy.
   */
  val queues = QuestionQueueStore(records)

  /**
   * The reader always throws, so this service is used only to load drafts already saved; new
   * recognition goes through the service passed to prepare or retry.
   */
  private val savedRecognition = RecognitionService(records, assets, object : RecognitionReader {
    override suspend fun read(
      workspace: String,
      pages: List<PhotoPage>,
      purpose: CapturePurpose,
      ownerScope: String?
    ): JsonObject = error("Read-only recognition loader")
  })

  /**
   * A missing owner, or a JSON null one, counts as "home".
   */
  private fun owner(record: RecordEnvelope) = record.payload["ownerScope"]?.jsonPrimitive?.contentOrNull ?: "home"
  /**
   * The id is name-based, so one owner always maps to the same record id and each save adds a
   * revision to it rather than a new session.
   */
  private fun sessionId(ownerScope: String): String {
    require(ownerScope.isNotBlank())
    return UUID.nameUUIDFromBytes("chat-question-review:$ownerScope".toByteArray()).toString()
  }

  /** Open review session of [ownerScope]; without an owner, the latest open session of any owner. */
  fun session(ownerScope: String? = null): RecordEnvelope? {
    // Comparing against true means a missing or false "closed" both count as open.
    val closed = JsonPrimitive(true)
    if (ownerScope != null) {
      // When a per-owner record exists, its result is final, even if it is closed; "active" is
      // consulted only when no per-owner record exists.
      records.current(workspace, "chat-question-review", sessionId(ownerScope))?.let {
        return it.takeIf { owner(it) == ownerScope && it.payload["closed"] != closed }
      }
      // Fall back to the shared "active" session.
      records.current(workspace, "chat-question-review", "active")?.let {
        return it.takeIf { owner(it) == ownerScope && it.payload["closed"] != closed }
      }
      return null
    }
    val all = records.records(workspace).filter { it.ref.kind == "chat-question-review" }.toList()
    val sessions = all.filter { it.ref.id != "active" }
    // The "active" record counts only when exactly one is listed and its owner has no per-owner
    // record, so the same owner is not counted twice.
    val legacy = all.singleOrNull { it.ref.id == "active" }?.takeIf { legacy ->
      sessions.none { it.ref.id == sessionId(owner(legacy)) }
    }
    // Newest createdAt wins and ties go to the larger id; a createdAt that does not parse as an
    // offset date-time throws.
    return (sessions + listOfNotNull(legacy))
      .filter { it.payload["closed"] != closed }
      .maxWithOrNull(compareBy<RecordEnvelope> { OffsetDateTime.parse(it.createdAt).toInstant() }.thenBy { it.ref.id })
  }

  fun review(ownerScope: String? = null): InlinePhotoReview? {
    // Null while no session is open, or after the first save of prepare and before the draft is
    // saved, including when recognition failed.
    val current = session(ownerScope) ?: return null
    val draftRef = current.payload["draftRef"]
      ?.takeUnless { it is JsonNull } ?: return null
    return InlinePhotoReview(current, savedRecognition.load(workspace, Json.decodeFromJsonElement<RecordRef>(draftRef)))
  }

  /**
   * The record id comes from the payload's owner, so a payload copied from the "active" record is
   * written to the per-owner id, which session then prefers.
   */
  private fun save(payload: JsonObject): RecordEnvelope {
    val owner = payload["ownerScope"]?.jsonPrimitive?.contentOrNull ?: "home"
    val reviewId = sessionId(owner)
    val previous = records.current(workspace, "chat-question-review", reviewId)
    val envelope = RecordEnvelope(
      RecordRef("chat-question-review", reviewId, (previous?.ref?.revision ?: 0) + 1),
      workspace, null, OffsetDateTime.now().toString(), payload
    )
    records.appendBatch(workspace, listOf(envelope), "chat-question-review-${UUID.randomUUID()}")
    return envelope
  }

  suspend fun prepare(
    body: String,
    intent: StudyIntent,
    pages: List<PhotoPage>,
    pin: SkillRef,
    recognition: RecognitionService,
    ownerScope: String = "home",
    onPrepared: () -> Unit = {}
  ) {
    // Blank owners are rejected here because sessionId would reject them anyway.
    require(pages.isNotEmpty() && ownerScope.isNotBlank())
    val message = RecordEnvelope(
      RecordRef("message", UUID.randomUUID().toString(), 1), workspace,
      null,
      OffsetDateTime.now().toString(),
      buildJsonObject {
        put("role", "student"); put("body", body); put("displayed", true); put("ownerScope", ownerScope)
        put("pages", Json.encodeToJsonElement(pages))
        put("assetIds", Json.encodeToJsonElement(pages.map { it.selected.id }))
      }
    )
    // The message is written before the session so the session's inputRef always points at a
    // stored record.
    records.appendBatch(workspace, listOf(message), "photo-input-${message.ref.id}")
    val context = buildJsonObject {
      put("inputRef", Json.encodeToJsonElement(message.ref)); put("body", body); put("intent", intent.name)
      put("pages", Json.encodeToJsonElement(pages)); put("skillRef", Json.encodeToJsonElement(pin))
      put("closed", false); put("ownerScope", ownerScope)
    }
    // Saving before onPrepared lets the caller see the open session; if recognize throws, that
    // draftless session stays and retry can rerun it from the stored pages and skillRef.
    save(context)
    onPrepared()
    save(context.withDraft(recognition.recognize(workspace, pages, CapturePurpose.QUESTION, skillRef = pin)))
  }

  fun close(ownerScope: String? = null) {
    // Closing adds a revision with closed set, so the history stays and session stops returning
    // it.
    session(ownerScope)?.let { save(JsonObject(it.payload + ("closed" to JsonPrimitive(true)))) }
  }

  suspend fun retry(recognition: RecognitionService, ownerScope: String? = null) {
    // Throws when no open session exists for the owner.
    val current = requireNotNull(session(ownerScope))
    val pin = Json.decodeFromJsonElement<SkillRef>(current.payload.getValue("skillRef"))
    val pages = Json.decodeFromJsonElement<List<PhotoPage>>(current.payload.getValue("pages"))
    val draft = recognition.recognize(workspace, pages, CapturePurpose.QUESTION, skillRef = pin)
    save(current.payload.withDraft(draft))
  }

  fun input(saved: RecordEnvelope): RecordEnvelope {
    // Equality with the stored read means saved must be the exact current revision, not an older
    // copy.
    require(saved.workspaceId == workspace && records.read(workspace, saved.ref) == saved)
    val input = records.read(workspace, Json.decodeFromJsonElement<RecordRef>(saved.payload.getValue("inputRef")))
    require(input.workspaceId == workspace && input.ref.kind == "message" && input.payload["role"] == JsonPrimitive("student"))
    return input
  }

  fun ensureQueueInput(review: InlinePhotoReview, queue: QuestionQueue): RecordEnvelope {
    val draft = savedRecognition.load(workspace, review.draft.ref)
    // Each check ties the review, its draft and the stored queue to the same batch and skill
    // before provenance is written.
    require(draft == review.draft && queue.workspaceId == workspace && queue.batchRef == draft.ref)
    val savedQueue = queues.get(workspace, queue.id)
    require(savedQueue.batchRef == queue.batchRef && savedQueue.skillRef == queue.skillRef)
    val pin = Json.decodeFromJsonElement<SkillRef>(review.session.payload.getValue("skillRef"))
    require(pin == queue.skillRef && (draft.skillRef == null || draft.skillRef == pin))
    val input = input(review.session)
    val body = input.payload.getValue("body").jsonPrimitive.also {
      require(it.isString)
    }.content
    // For example, a draft with no recognized questions and three regions gives 3; one with none
    // of either gives 1.
    val displayedCount = originalQuestionCount(draft)
    val existing = records.current(workspace, "question-queue-input", queue.id)
    // An existing record may not switch to another message or body; the other fields are checked
    // only if present.
    existing?.let {
      require(
        it.payload["inputRef"] == Json.encodeToJsonElement(input.ref) &&
          it.payload["body"] == JsonPrimitive(body)
      )
      it.payload["batchRef"]?.let { stored -> require(stored == Json.encodeToJsonElement(queue.batchRef)) }
      it.payload["skillRef"]?.let { stored -> require(stored == Json.encodeToJsonElement(pin)) }
      it.payload["originalQuestionCount"]?.let { stored -> require(stored == JsonPrimitive(displayedCount)) }
    }
    val context = buildJsonObject {
      put("inputRef", Json.encodeToJsonElement(input.ref)); put("body", body)
      put("batchRef", Json.encodeToJsonElement(queue.batchRef)); put("skillRef", Json.encodeToJsonElement(pin))
      put("originalQuestionCount", displayedCount)
      put("ownerScope", review.session.payload["ownerScope"] ?: JsonPrimitive("home"))
    }
    // Returns the stored record unchanged when every field already matches, so repeated calls add
    // no revision.
    if (existing != null && (context.isEmpty() || context.all { (k, v) -> existing.payload[k] == v })) return existing
    // createdAt copies the message's time, and merging keeps any extra keys of the earlier
    // revision.
    val envelope = RecordEnvelope(
      RecordRef("question-queue-input", queue.id, (existing?.ref?.revision ?: 0) + 1),
      workspace, null, input.createdAt, JsonObject((existing?.payload ?: emptyMap()) + context)
    )
    records.appendBatch(workspace, listOf(envelope), "queue-input-provenance-${queue.id}-${envelope.ref.revision}")
    return records.read(workspace, envelope.ref)
  }

  /** Resolves one current队列题的可信题文；多题照片绑定不足时不替学生捏造正文。 */
  fun bodyForQuestion(queue: QuestionQueue, questionRef: RecordRef): String {
    require(queue.workspaceId == workspace && queue.items.any { it.questionRef == questionRef })
    val draft = savedRecognition.load(workspace, queue.batchRef)
    require(draft.workspaceId == workspace && (draft.skillRef == null || draft.skillRef == queue.skillRef))
    // Without a provenance record no student words can be attributed, so an empty body is
    // returned.
    val input = records.current(workspace, "question-queue-input", queue.id) ?: return ""
    require(input.payload["batchRef"] == Json.encodeToJsonElement(queue.batchRef) &&
      input.payload["skillRef"] == Json.encodeToJsonElement(queue.skillRef))
    val message = records.read(
      workspace,
      Json.decodeFromJsonElement<RecordRef>(input.payload.getValue("inputRef"))
    )
    require(
      message.payload["role"] == JsonPrimitive("student") &&
        message.payload["body"] == input.payload["body"]
    )
    val question = records.read(workspace, questionRef)
    require(
      question.payload["confirmed"] == JsonPrimitive(true) &&
        question.payload["rawRef"] == Json.encodeToJsonElement(queue.batchRef)
    )
    val questionId = question.payload["recognizedQuestionId"]?.jsonPrimitive?.contentOrNull
    // If the draft lists questions, the confirmed question must name one of them.
    require(draft.questions.isEmpty() || draft.questions.any { it.id == questionId })
    val originalCount = originalQuestionCount(draft)
    // Several regions but no recognized texts leaves nothing to test the words against, so nothing
    // is returned.
    if (originalCount > 1 && draft.questions.isEmpty()) return ""
    // 多题照片：按识别区域汇总该批已确认的题文，每个区域必须唯一。
    val originalTextsByRegion = if (originalCount == 1) emptyMap() else records.records(workspace)
      .filter {
        // Each recognized region maps to the distinct texts of confirmed questions from this
        // batch.
        it.ref.kind == "question" && it.payload["confirmed"] == JsonPrimitive(true) &&
          it.payload["rawRef"] == Json.encodeToJsonElement(queue.batchRef)
      }
      .groupBy { it.payload["recognizedQuestionId"]?.jsonPrimitive?.contentOrNull }
      .mapValues { regions ->
        regions.value.map { it.payload.getValue("questionText").jsonPrimitive.content }.distinct()
      }
    // A region with two differing confirmed texts makes attribution unsafe, so an empty body is
    // returned.
    if (originalTextsByRegion.values.any { it.size != 1 }) return ""
    val selectedBody = question.payload.getValue("questionText").jsonPrimitive.content
    // Builds the texts the student's words are checked against, with the selected question's
    // confirmed text in its own slot.
    val originalQuestions = draft.questions.map { original ->
      when (original.id) {
        questionId -> selectedBody
        // 该区域有已确认题文时使用它，否则使用识别出的题文。
        else -> originalTextsByRegion[original.id]?.single() ?: original.text
      }
    }
    return attributedQuestionBody(
      message.payload.getValue("body").jsonPrimitive.content,
      originalCount,
      selectedBody,
      originalQuestions
    )
  }

  /**
   * Adding the draft reference alongside the count means review, which needs draftRef, works from
   * this revision onward.
   */
  private fun JsonObject.withDraft(draft: RecognitionDraft) = JsonObject(this + mapOf(
    "draftRef" to Json.encodeToJsonElement(draft.ref),
    // 保存识别出的原始题数。
    "originalQuestionCount" to JsonPrimitive(originalQuestionCount(draft))
  ))

  // Recognized questions, or at least one per detected region.
  private fun originalQuestionCount(draft: RecognitionDraft): Int =
    if (draft.questions.isNotEmpty()) draft.questions.size else maxOf(1, draft.questionRegions.size)

  /**
   * Reads the latest open session of any owner; throws if a field is missing or intent is not a
   * StudyIntent name.
   */
  fun retryValues(): Triple<String, StudyIntent, List<PhotoPage>>? = session()?.let {
    Triple(
      it.payload.getValue("body").jsonPrimitive.content,
      StudyIntent.valueOf(it.payload.getValue("intent").jsonPrimitive.content),
      Json.decodeFromJsonElement<List<PhotoPage>>(it.payload.getValue("pages"))
    )
  }
}

/**
 * The opening message of a queued question: the student's own words followed by the chosen
 * question. On a photo of several questions the words are kept only while they quote none of the
 * other questions, so they are never attributed to the wrong one.
 */
private fun attributedQuestionBody(body: String, count: Int, selectedBody: String, originals: List<String>): String {
  // The selected text and blank entries are excluded, so only the other questions can disqualify
  // the words.
  val others = originals.filter { it != selectedBody && it.isNotBlank() }
  // Example: body "help with x+1=3", count 2, selected "2y=4", originals ["x+1=3", "2y=4"]; others
  // is ["x+1=3"], which the words contain, so only "2y=4" is returned.
  val words = body.trim().takeIf { it.isNotEmpty() && (count <= 1 || others.none { other -> other in it }) }
  // With one question the result is the trimmed words, a blank line, then the question text; empty
  // words leave just the question.
  return listOfNotNull(words, selectedBody).joinToString("\n\n")
}
