/*
 * Imports a desktop schema-version-1 backup archive into a new workspace through BackupService.
 * The manifest's file list and record_refs are checked, each listed record is matched to exactly
 * one JSON file, and desktopReferences collects the typed cross-references inside each record.
 * Inside the publish callback every archived file becomes an asset, and each listed record is
 * wrapped in a RecordEnvelope with its source asset and references. Extra envelopes are added for
 * the profile, for files no record claims and for the path aliases of asset records, and all of
 * them are appended in one batch tagged desktop-import.
 */
package cn.pririvo.aitutor.core.backup

import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StoreIO
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.packages.BundleRejected
import java.io.InputStream
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DesktopV1Importer(private val backup: BackupService) {
    fun importArchive(source: InputStream): ImportReport = backup.withArchive(source) { dir, manifest ->
        require(!manifest.containsKey("format") && manifest["schema_version"]?.jsonPrimitive?.int == 1) { "Not a desktop v1 archive" }
        val files = manifest.getValue("files").jsonObject.mapValues { it.value.jsonPrimitive.content }
        val directories = setOf("questions", "sessions", "assets", "reviews", "practice", "submissions", "grades", "knowledge", "profile-history", "imports", "closures", "exports")
        // Each path must be profile.json or workspace.json, or its segment before the first slash
        // must be one of the listed directories; "questions/q1/revisions/1.json" passes because
        // that segment is "questions".
        require(files.keys.all { it == "profile.json" || it == "workspace.json" || it.substringBefore('/') in directories })
        backup.validateFiles(dir, files)
        val refs = manifest.getValue("record_refs").jsonArray.map {
            Json.decodeFromJsonElement<RecordRef>(it)
        }
        // record_refs must not contain two equal refs, because each ref later keys the locations
        // map.
        require(refs.distinct().size == refs.size)
        refs.forEach { StoreIO.validate(it) }
        // Only .json paths are parsed, and each must hold a JSON object at top level; a file
        // holding an array makes jsonObject throw and aborts the import.
        val jsonFiles = files.keys.filter { it.endsWith(".json") }.associateWith { path ->
            Json.parseToJsonElement(BackupService.readText(dir.resolve(path))).jsonObject
        }
        // Locate the single file holding each listed record, then collect the typed
        // references that record's fields point to.
        fun locate(ref: RecordRef): Pair<String, JsonObject> {
            // A file matches when its id and revision equal the ref's, with the revision
            // defaulting to 1 when absent or not an integer, and its path fits the kind. For
            // question q1 revision 2, the file must sit under questions/q1/revisions/. Attempts
            // and messages only need the path segment, and other kinds such as grade need a path
            // ending in /grade.json.
            val matches = jsonFiles.filter { (path, value) ->
                value["id"]?.jsonPrimitive?.contentOrNull == ref.id &&
                        (value["revision"]?.jsonPrimitive?.intOrNull ?: 1) == ref.revision &&
                        when (ref.kind) {
                    "question" -> path.startsWith("questions/${ref.id}/revisions/")
                    "attempt" -> path.contains("/attempts/")
                    "message" -> path.contains("/messages/")
                    "review" -> path.startsWith("reviews/${ref.id}/revisions/")
                    "practice" -> path.startsWith("practice/${ref.id}/revisions/")
                    else -> path.endsWith("/${ref.kind}.json")
                }
            }
            // No match and two or more matches are both rejected.
            require(matches.size == 1) { "Missing or ambiguous desktop record" }
            return matches.entries.single().toPair()
        }
        // Every ref is located before publish runs, so a missing record aborts the import before
        // anything is written.
        val locations = refs.associateWith(::locate)
        // References are also resolved up front, so a BundleRejected from desktopReferences is
        // thrown before publish is called.
        val references = locations.mapValues { (ref, location) -> desktopReferences(location.second, ref.kind, refs) }
        val report = "桌面原始证据已保留。旧档案没有 Android 教学资源绑定；首次续学需确认学习背景并建立新的续学任务，旧完成时间不会改写。"
        // wdir and ws come from BackupService, and every store and repository write below goes
        // through them.
        backup.publish(listOf(report)) { wdir, ws ->
            val store = AssetStore(wdir)
            val repository = StudyRepository(wdir)
            // Every archived file, JSON or not, is imported as an asset. Its media type comes from
            // the asset record whose relative_path equals the file path; otherwise a .json path
            // gets application/json and anything else gets application/octet-stream. For example,
            // "notes.txt" with no asset record is stored as application/octet-stream.
            val assets = files.keys.associateWith { path -> Files.newInputStream(dir.resolve(path)).use { store.importAsset(ws, it, refs.filter { ref -> ref.kind == "asset" }.map { ref -> locations.getValue(ref).second }.firstOrNull { it["relative_path"] == JsonPrimitive(path) }?.let { value -> value["media_type"]?.jsonPrimitive?.contentOrNull } ?: if (path.endsWith(".json")) "application/json" else "application/octet-stream") } }
            val aliases = linkedMapOf<String, AssetRef>()
            refs.filter { it.kind == "asset" }.forEach { ref ->
                val value = locations.getValue(ref).second
                val relative = value.getValue("relative_path").jsonPrimitive.content
                val alias = assets.getValue(relative)
                // The sha256 stated in the asset record must equal the hash of the imported file.
                require(alias.sha256 == value.getValue("sha256").jsonPrimitive.content)
                aliases[relative] = alias
                // Trailing slashes and backslashes are trimmed. A source_root of "/root/" and
                // relative "assets/a.png" give the alias "/root/study/assets/a.png" and the same
                // path with backslashes.
                val source = manifest.getValue("source_root").jsonPrimitive.content.trimEnd('/', '\\')
                // Also register the workspace-prefixed path and its Windows spelling.
                aliases["$source/study/$relative"] = alias
                aliases["$source/study/$relative".replace('/', '\\')] = alias
                // An optional original_path is mapped to the same asset.
                value["original_path"]?.jsonPrimitive?.contentOrNull?.let { aliases[it] = alias }
            }
            val imported = refs.map { ref ->
                val (relative, value) = locations.getValue(ref)
                // The question id is the first found among question_id, question_ref.id and
                // owner.id. Failing those, a question uses its own id and a message uses its
                // single question_ids entry, so a message tied to two questions gets null. The
                // value becomes the envelope's third argument, which is read back as taskId
                // further down.
                val questionId = value["question_id"]?.jsonPrimitive?.contentOrNull ?: value["question_ref"]?.jsonObject?.get("id")?.jsonPrimitive?.contentOrNull ?: value["owner"]?.jsonObject?.get("id")?.jsonPrimitive?.contentOrNull ?: when (ref.kind) { "question" -> ref.id; "message" -> (value["question_ids"] as? JsonArray)?.singleOrNull()?.jsonPrimitive?.contentOrNull; else -> null }
                // created_at is required here; a record without it makes getValue throw.
                RecordEnvelope(ref, ws, questionId, value.getValue("created_at").jsonPrimitive.content, buildJsonObject {
                    // Original fields are copied first, so the keys added after them override any
                    // original field with the same name.
                    value.forEach { (field, nested) -> put(field, nested) }
                    put("sourceAsset", Json.encodeToJsonElement(assets.getValue(relative)))
                    put("sourceWorkspaceId", manifest.getValue("source_workspace_id"))
                    put("sourcePath", relative)
                    put("archiveReferences", Json.encodeToJsonElement(references.getValue(ref).toList()))
                    if (ref.kind == "message") {
                        val displayed = setOf("input_saved", "response_saved")
                        // A missing status gives null, which is not in the set, so the message is
                        // marked not displayed.
                        put("displayed", value["status"]?.jsonPrimitive?.content in displayed)
                        put("questionIds", value["question_ids"] ?: JsonArray(emptyList()))
                        put("blocks", buildJsonArray { add(buildJsonObject { put("type", "text"); put("markdown", value.getValue("body")) }) })
                    }
                    if (ref.kind == "question") {
                        put("questionId", ref.id)
                        put("questionText", value.getValue("original_body"))
                        put("confirmed", true)
                        // The blocks are one text block from original_body, then one image block
                        // per asset id whose asset record has an image/ media type. Other media
                        // are skipped, and an asset id that does not match exactly one asset ref
                        // makes single throw.
                        put("blocks", buildJsonArray {
                            add(buildJsonObject { put("type", "text"); put("markdown", value.getValue("original_body")) })
                            (value["asset_ids"] as? JsonArray)?.forEach { id ->
                                val asset = locations.entries.single { it.key.kind == "asset" && it.key.id == id.jsonPrimitive.content }.value.second
                                val media = asset["media_type"]?.jsonPrimitive?.contentOrNull
                                if (media?.startsWith("image/") == true) add(buildJsonObject { put("type", "image"); put("assetId", assets.getValue(asset.getValue("relative_path").jsonPrimitive.content).id); put("caption", asset["caption"] ?: JsonPrimitive("原始图片")) })
                            }
                        })
                    }
                    // Asset records also carry their imported asset under "asset".
                    if (ref.kind == "asset") put("asset", Json.encodeToJsonElement(assets.getValue(value.getValue("relative_path").jsonPrimitive.content)))
                })
            }.toMutableList()
            // The earlier path check lets profile.json be absent, but its absence fails here,
            // inside publish.
            val profileValue = jsonFiles["profile.json"] ?: error("Desktop profile missing")
            // Unlike locate, the profile's revision must be present as an integer.
            val profileRef = RecordRef("profile", profileValue.getValue("id").jsonPrimitive.content, profileValue.getValue("revision").jsonPrimitive.int)
            imported += RecordEnvelope(profileRef, ws, null, profileValue.getValue("created_at").jsonPrimitive.content, buildJsonObject {
                profileValue.forEach { (field, value) -> put(field, value) }
                put("migrationNeedsProfileConfirmation", true)
                put("sourceAsset", Json.encodeToJsonElement(assets.getValue("profile.json")))
            })
            // Unassigned files are those that are not the location of any record and are neither
            // profile.json nor workspace.json; non-JSON files such as images always land here.
            val unassigned = files.keys.filterNot { locations.any { (_, value) -> value.first == it } || it == "profile.json" || it == "workspace.json" }
            unassigned.forEachIndexed { index, relative ->
                // The owner is the record whose file path shares the longest matching prefix.
                val owner = locations.entries.filter {
                    relative.substringBeforeLast('.') == it.value.first.substringBeforeLast('.') ||
                            relative.startsWith("${it.value.first.substringBefore("/revisions/")}/") ||
                            relative.startsWith("${it.value.first.substringBeforeLast('/')}/")
                }.maxByOrNull { it.value.first.commonPrefixWith(relative).length }?.key
                // Ids follow the position in the unassigned list: source-0, source-1 and so on.
                val recordRef = RecordRef("import-source", "source-$index", 1)
                // The file inherits the taskId of its owner's envelope.
                val taskId = if (owner == null) null else imported.firstOrNull { it.ref == owner }?.taskId
                imported += RecordEnvelope(
                    recordRef,
                    ws,
                    taskId,
                    manifest.getValue("exported_at").jsonPrimitive.content,
                    buildJsonObject {
                        put("sourcePath", relative); put("asset", Json.encodeToJsonElement(assets.getValue(relative)))
                        // Without an owner, the file is flagged as ambiguous and every listed ref
                        // is recorded as a candidate.
                        if (owner != null) put("ownerRef", Json.encodeToJsonElement(owner)) else { put("ownershipAmbiguous", true); put("candidateOwnerRefs", Json.encodeToJsonElement(refs)) }
                    },
                )
            }
            // Grouping by asset id yields one alias record per imported asset holding all of its
            // path spellings. single requires exactly one asset record to resolve to that id.
            aliases.entries.groupBy({ it.value.id }, { it.toPair() }).forEach { (assetId, alias) ->
                val record = locations.entries.single { it.key.kind == "asset" && assets[it.value.second.getValue("relative_path").jsonPrimitive.content]?.id == assetId }.key
                imported += RecordEnvelope(RecordRef("asset-aliases", assetId, 1), ws, imported.single { it.ref == record }.taskId, manifest.getValue("exported_at").jsonPrimitive.content, buildJsonObject { put("aliases", JsonObject(alias.associate { it.first to Json.encodeToJsonElement(it.second) })); put("ownerRef", Json.encodeToJsonElement(record)); put("sourceWorkspaceId", manifest.getValue("source_workspace_id")) })
            }
            // Envelopes are appended only after all of them are built, in one batch.
            repository.appendBatch(ws, imported, "desktop-import")
        }
    }

    /**
     * Walks a record's JSON and returns the refs from record_refs it points to, in first-found
     * order. It throws BundleRejected for a malformed reference or for one that is not listed.
     */
    private fun desktopReferences(value: JsonElement, ownerKind: String, refs: List<RecordRef>): Set<RecordRef> {
        val found = linkedSetOf<RecordRef>()
        // Picks the highest matching revision unless a specific revision is requested.
        fun resolve(kind: String, id: String, revision: Int? = null) {
            // With refs for question q1 at revisions 1 and 3, asking with no revision picks 3,
            // while asking for revision 2 finds nothing and throws.
            found += refs.filter { it.kind == kind && it.id == id && (revision == null || it.revision == revision) }.maxByOrNull { it.revision }
                ?: throw BundleRejected("MISSING_DESKTOP_REFERENCE")
        }
        // A typed reference is an object holding only kind, id and an optional positive revision.
        fun typedReference(element: JsonElement, expected: String? = null) {
            fun invalid(): Nothing = throw BundleRejected("INVALID_DESKTOP_REFERENCE")
            val obj = element as? JsonObject ?: invalid()
            // The keys must include kind and id and nothing besides kind, id and revision.
            if (!obj.keys.containsAll(setOf("kind", "id")) || !obj.keys.all { it == "kind" || it == "id" || it == "revision" }) invalid()
            val kind = obj["kind"] as? JsonPrimitive ?: invalid()
            val id = obj["id"] as? JsonPrimitive ?: invalid()
            // kind must be a string from DESKTOP_KINDS and equal expected when one is given; id
            // must be a string.
            if (!kind.isString || kind.content !in DESKTOP_KINDS || !id.isString || (expected != null && kind.content != expected)) invalid()
            val revision = if ("revision" in obj) {
                val revisionValue = obj["revision"] as? JsonPrimitive ?: invalid()
                // A quoted "2", zero, a negative value or a non-integer revision is rejected; an
                // absent revision counts as 1.
                if (revisionValue.isString) invalid()
                revisionValue.intOrNull?.takeIf { it > 0 } ?: invalid()
            } else 1
            // Any exception from StoreIO.validate becomes INVALID_DESKTOP_REFERENCE.
            runCatching { StoreIO.validate(RecordRef(kind.content, id.content, revision)) }.getOrElse { invalid() }
        }
        fun visit(element: JsonElement) {
            // Arrays are walked element by element, and primitives carry no reference.
            if (element is JsonArray) { element.forEach { visit(it) }; return }
            if (element !is JsonObject) return
            // An object shaped like a typed reference is checked and resolved, and its fields are
            // not walked further.
            if (element.keys.containsAll(setOf("kind", "id")) && element.keys.all { it == "kind" || it == "id" || it == "revision" }) {
                typedReference(element)
                resolve(element.getValue("kind").jsonPrimitive.content, element.getValue("id").jsonPrimitive.content, element["revision"]?.jsonPrimitive?.int ?: 1)
                return
            }
            element.forEach { (field, nested) ->
                when {
                    // This call only checks the shape and the expected kind. Because these fields
                    // have no kind in the table below, the object is then walked, and that walk
                    // resolves it. JSON null is allowed only for the nullable fields.
                    field in SINGLE_REFERENCES -> if (nested != JsonNull || field !in NULLABLE_REFERENCES) typedReference(nested, SINGLE_REFERENCES.getValue(field))
                    field in ANY_REFERENCES -> typedReference(nested)
                    // Each element is checked, and a null kind in the table allows any kind; the
                    // later walk into the array resolves the elements.
                    field in ARRAY_REFERENCES -> (nested as? JsonArray ?: throw BundleRejected("INVALID_DESKTOP_REFERENCE")).forEach { typedReference(it, ARRAY_REFERENCES.getValue(field)) }
                }
                // Plain id fields map to the kind they name; supersedes_id points to a grade when
                // the owner is a grade and to an attempt otherwise.
                val kind = when (field) { "submission_id" -> "submission"; "message_ids" -> "message"; "question_ids" -> "question"; "reply_to_id" -> "message"; "question_id" -> "question"; "final_message_id" -> "message"; "asset_ids" -> "asset"; "supersedes_id" -> if (ownerKind == "grade") "grade" else "attempt"; "attempt_id" -> "attempt"; else -> null }
                // Null or empty-string ids are skipped, and so is supersedes_id when a non-null
                // supersedes_ref is present. question_id uses question_revision when it is an
                // integer and the highest revision otherwise, and an array such as ["q1","q2"]
                // resolves each entry.
                if (kind != null && nested != JsonNull && nested != JsonPrimitive("") && !(field == "supersedes_id" && element["supersedes_ref"] !== null && element["supersedes_ref"] != JsonNull)) (if (nested is JsonArray) nested else listOf(nested)).forEach { resolve(kind, it.jsonPrimitive.content, if (field == "question_id") element["question_revision"]?.jsonPrimitive?.intOrNull else null) }
                else if (nested is JsonObject || nested is JsonArray) visit(nested)
            }
        }
        visit(value)
        return found
    }

    private companion object {
        /**
         * Kinds a typed reference may name.
         */
        val DESKTOP_KINDS = setOf("question", "review", "practice", "message", "attempt", "asset", "submission", "grade", "closure", "export")
        /**
         * Each field names the only kind its reference may have.
         */
        val SINGLE_REFERENCES = mapOf("question_ref" to "question", "practice_ref" to "practice", "grade_ref" to "grade", "image_ref" to "asset", "closure_ref" to "closure", "review_ref" to "review", "export_ref" to "export", "supersedes_ref" to "grade")
        /**
         * These fields may hold JSON null instead of a reference.
         */
        val NULLABLE_REFERENCES = setOf("closure_ref", "review_ref", "supersedes_ref")
        /**
         * These fields may reference a record of any kind.
         */
        val ANY_REFERENCES = setOf("owner", "invalidated_by")
        /**
         * A null value means the array's elements may be of any kind.
         */
        val ARRAY_REFERENCES = mapOf("source_refs" to null, "evidence_refs" to null, "stage_attempt_refs" to "attempt")
    }
}
