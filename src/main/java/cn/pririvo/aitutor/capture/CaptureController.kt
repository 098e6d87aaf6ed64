/*
 * Keeps one photo draft per workspace and capture purpose as a chain of capture-session records in
 * the StudyRepository. The read accessors decode fields from the payload of the current matching
 * record. Each mutator reads the current pages, builds a changed list and passes it to the private
 * save, which appends a record with the next revision. Pages carry their order index, so moves and
 * removals renumber them. Linking to a task and target and storing a recognition reference go
 * through the same save path.
 */
package cn.pririvo.aitutor.capture

import android.net.Uri
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.recognition.SubmissionLinker
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonPrimitive

/**
 * Draft ownership is keyed by workspace + purpose; every save writes a new
 * revision of the capture-session record.
 */
class CaptureController(val workspaceId: String, val purpose: CapturePurpose, private val repo: StudyRepository, private val photos: PhotoImport) {
    /**
     * There is one record id per purpose, so drafts for different purposes in a workspace stay
     * separate; for example, QUESTION gives capture-question.
     */
    private val id = "capture-" + purpose.name.lowercase()
    /**
     * Takes the first record with this kind and id in the order repo.records yields them, and
     * returns null before any save.
     */
    private fun current() = repo.records(workspaceId).firstOrNull { it.ref.kind == "capture-session" && it.ref.id == id }
    /**
     * A missing record or pages field yields an empty list.
     */
    fun pages(): List<PhotoPage> = current()?.payload?.get("pages")?.let { Json.decodeFromJsonElement<List<PhotoPage>?>(it) } ?: emptyList()
    fun recognitionRef(): RecordRef? = current()?.payload?.get("recognitionRef")?.takeUnless { it is JsonNull }?.let { Json.decodeFromJsonElement<RecordRef>(it) }
    fun linkedTask(): String? = current()?.payload?.get("linkedTaskId")?.jsonPrimitive?.contentOrNull
    fun linkedTarget(): RecordRef? = current()?.payload?.get("targetRef")?.takeUnless { it is JsonNull }?.let { Json.decodeFromJsonElement<RecordRef>(it) }
    /**
     * The defaults carry the stored task and target forward, but draft defaults to null, so any
     * save that does not pass draft drops the stored recognition reference.
     */
    private fun save(pages: List<PhotoPage>, task: String? = linkedTask(), draft: RecordRef? = null, target: RecordRef? = linkedTarget()) {
        // The first save writes revision 1, and each later save writes the current revision plus
        // one.
        val rev = (current()?.ref?.revision ?: 0) + 1
        val env = RecordEnvelope(RecordRef("capture-session", id, rev), workspaceId, null, payload = buildJsonObject {
            // The target is only kept while a task is linked.
            put("targetRef", if (task == null || target == null) JsonNull else Json.encodeToJsonElement(target))
            put("pages", Json.encodeToJsonElement(pages))
            put("linkedTaskId", task?.let { JsonPrimitive(it) } ?: JsonNull)
            put("recognitionRef", draft?.let { Json.encodeToJsonElement(it) } ?: JsonNull)
        }, createdAt = OffsetDateTime.now().toString())
        // Each save is a one-envelope batch with a fresh random batch id.
        repo.appendBatch(workspaceId, listOf(env), UUID.randomUUID().toString())
    }
    fun import(uris: List<Uri>) {
        val existing = pages()
        // For example, 5 stored pages plus 4 uris makes 9, so require throws before any photo is
        // imported and nothing is saved; an empty uri list also throws.
        require(uris.isNotEmpty() && existing.size + uris.size <= 8) { "每次最多 8 页，请分批导入；本次所选图片均未加入" }
        val added = uris.mapIndexed { i, uri ->
            val original = photos.import(workspaceId, uri)
            // Each original is paired with a transformed copy, and order continues after the
            // existing pages, so with 3 stored pages the new ones get orders 3, 4 and so on.
            PhotoPage(original, photos.transform(workspaceId, original, 0f, 0f, 1f, 1f, 0), existing.size + i)
        }
        save(existing + added)
    }
    fun startFromOriginal(original: AssetRef) {
        // Only question drafts can start from an existing asset, and the asset must belong to this
        // workspace.
        require(purpose == CapturePurpose.QUESTION && original.workspaceId == workspaceId)
        require(pages().isEmpty()) { "当前还有未完成的拍题草稿，请先返回学习页处理后再创建另一题" }
        val processed = photos.transform(workspaceId, original, 0f, 0f, 1f, 1f, 0)
        // Passing task = null also clears any target, because save keeps targetRef only while a
        // task is set.
        save(listOf(PhotoPage(original, processed, 0)), task = null)
    }
    fun replace(index: Int, asset: AssetRef) {
        require(asset.workspaceId == workspaceId)
        // An index outside the list matches no page, so the pages are written back unchanged as a
        // new revision.
        save(pages().mapIndexed { i, p -> if (i == index) p.copy(selected = asset) else p })
    }
    fun move(from: Int, to: Int) {
        val list = pages().toMutableList(); require(from in list.indices && to in list.indices)
        // Moving 0 to 2 in [A,B,C] gives [B,C,A], and the orders are renumbered 0 to 2.
        list.add(to, list.removeAt(from)); save(list.mapIndexed { i, p -> p.copy(order = i) })
    }
    /**
     * Orders stay contiguous from 0, and an index outside the list removes nothing.
     */
    fun remove(index: Int) = save(pages().filterIndexed { i, _ -> i != index }.mapIndexed { i, p -> p.copy(order = i) })
    /** Links the draft to a task and, optionally, to a practice item or question of that task. */
    fun link(task: String?, target: RecordRef? = null) {
        // A null task passes this check and unlinks the draft.
        require(task == null || SubmissionLinker(repo).hasQuestion(workspaceId, task))
        if (target != null) {
            // The target must be an existing practice-item or question record of the same task.
            require(repo.records(workspaceId).any { it.ref == target && it.taskId == task && it.ref.kind in setOf("practice-item", "question") })
        }
        save(pages(), task, target = target)
    }
    /** Stores the recognition draft reference alongside the current pages. */
    fun recognized(ref: RecordRef) = save(pages(), draft = ref)
    /**
     * Empties the pages and unlinks the task, which also drops the target and the recognition
     * reference.
     */
    fun clear() = save(emptyList(), null)
}
