/*
 * Renders a transcript snapshot into one tall PNG and records it as an "export-ready" record, or
 * returns the earlier export when a matching record passes every check. export runs one call at a
 * time across the process through a shared mutex on the IO dispatcher, and turns each internal
 * failure into an ExportResult.Failed code. perform reloads the snapshot, then makes a first pass
 * over the groups from transcriptGroups to measure layout heights and pick a tile height for each
 * group within a heap budget. A second pass lays each group out again and streams its tiles, row
 * by row, into a staging PNG. The file is then validated, moved, imported as an asset and
 * recorded.
 */
package cn.pririvo.aitutor.exports

import android.content.Context
import android.graphics.BitmapFactory
import android.os.StatFs
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exports.ExportMode
import cn.pririvo.aitutor.core.exports.ExportResult
import cn.pririvo.aitutor.core.exports.SnapshotBuilder
import cn.pririvo.aitutor.core.exports.TranscriptHeader
import cn.pririvo.aitutor.core.exports.TranscriptSnapshot
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.materials.MaterialRenderer
import cn.pririvo.aitutor.skill.api.ContentBlock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

/**
 * maxHeap and diskBytes default to the runtime heap limit and the free space under
 * noBackupFilesDir; diskBytes is read afresh at each of its two checks in perform.
 */
class LongImageExporter(
    private val context: Context,
    private val records: StudyRepository,
    private val assets: AssetStore,
    private val copy: UiCopy,
    private val maxHeap: Long = Runtime.getRuntime().maxMemory(),
    private val diskBytes: () -> Long = {
        StatFs(context.noBackupFilesDir.path).availableBytes
    },
) {
    // Carries a result code and a retry flag; export turns it into ExportResult.Failed, so it
    // never leaves export.
    private class ExportFailure(val code: String, val retryable: Boolean) : Exception(code)

    // The lock is taken before the dispatcher switch, so a second caller waits on gate until the
    // whole export, including the file work, has finished.
    suspend fun export(
        snapshot: TranscriptSnapshot,
        widthPx: Int = 1_440,
    ): ExportResult = gate.withLock {
        withContext(Dispatchers.IO) {
            try {
                perform(snapshot, widthPx)
            } catch (error: CancellationException) {
                throw error
            } catch (error: ExportFailure) {
                ExportResult.Failed(error.code, error.retryable)
            } catch (_: OutOfMemoryError) {
                ExportResult.Failed("CAPACITY", false)
            } catch (_: IOException) {
                ExportResult.Failed("STORAGE_IO", retryable = true)
            } catch (_: Exception) {
                ExportResult.Failed("INVALID_SNAPSHOT_OR_RENDER", false)
            }
        }
    }

    private suspend fun perform(snapshot: TranscriptSnapshot, width: Int): ExportResult {
        // Both ends are inclusive: 240 and 4,096 pass, while 239 fails with CAPACITY.
        if (width !in 240..4_096) throw ExportFailure("CAPACITY", false)
        // Reloading and comparing means a snapshot whose records or assets changed since it was
        // built fails before anything is rendered.
        val resolved = SnapshotBuilder(records, assets)
            .load(snapshot.workspaceId, snapshot.id)
        require(resolved == snapshot)
        if (snapshot.header == null) throw ExportFailure("HEADER_UNAVAILABLE", false)
        val workspaceId = snapshot.workspaceId
        // The record id ties the snapshot, width and renderer version together, for example
        // "s1-1440-v3"; rendererVersion 3 in the payload matches the suffix.
        val id = "${snapshot.id}-$width-v3"
        // A previous export of the same snapshot and width is reused once it has been verified.
        records.records(workspaceId).firstOrNull {
            it.ref.kind == "export-ready" && it.ref.id == id
        }?.let { envelope ->
            require(envelope.payload["fingerprint"]!!.jsonPrimitive.content == snapshot.fingerprint)
            val replayRefs = Json.decodeFromJsonElement<List<RecordRef>>(
                envelope.payload.getValue("recordRefs"),
            )
            require(replayRefs == snapshot.recordRefs)
            val asset = Json.decodeFromJsonElement<AssetRef>(envelope.payload.getValue("asset"))
            require(assets.resolve(workspaceId, asset.id) == asset)
            require(asset.mimeType == "image/png")
            // With inJustDecodeBounds only outWidth and outHeight are filled, so no pixel memory
            // is allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            assets.open(workspaceId, asset.id).use { BitmapFactory.decodeStream(it, null, bounds) }
            require(bounds.outWidth == width)
            require(bounds.outHeight == envelope.payload.getValue("height").jsonPrimitive.int)
            return ExportResult.Ready(asset)
        }
        // Memory budget: an eighth of the heap, capped at 32 MiB.
        val heapAdmission = minOf(33_554_432L, maxHeap / 8)
        // 8 bytes per column covers the reusable pixels IntArray and bytes array of the second
        // pass; at width 1,440 this is 11,520 + 4,194,304 + 65,536 = 4,271,360 bytes.
        val fixedMemory = 8L * width + 4_194_304L + 65_536L
        // One rendered tile row costs 4 bytes per pixel, so 5,760 bytes at width 1,440.
        val tileOverhead = 4L * width
        // Rejects widths for which not even one tile row fits next to the fixed buffers, before
        // any attachment is read.
        if (heapAdmission < fixedMemory + tileOverhead) {
            throw ExportFailure("CAPACITY", false)
        }
        // An early cheap check of 1 MiB; the exact requirement is checked again once the total
        // height is known.
        if (diskBytes() < 1_048_576L) throw ExportFailure("DISK_SPACE", true)
        try {
            // Every snapshot asset must still resolve to an equal ref; a mismatch or any lookup
            // error is reported as ATTACHMENT_MISSING_OR_CHANGED.
            snapshot.assets.forEach { ref -> require(assets.resolve(workspaceId, ref.id) == ref) }
        } catch (_: Exception) {
            throw ExportFailure("ATTACHMENT_MISSING_OR_CHANGED", false)
        }
        // The header, each entry and the footer become separate groups, and each one is laid out
        // and tiled on its own.
        val groups = transcriptGroups(copy, snapshot)
        var totalHeight = 0L
        var peakInputs = 0L
        val heights = mutableListOf<Int>()
        val tileRows = mutableListOf<Int>()
        // The same renderer serves both passes, and every layout it returns is released on each
        // path below.
        val renderer = MaterialRenderer(context, assets, 1f)
        // First pass: measure every group and pick a tile height that fits the memory budget.
        groups.forEach { blocks ->
            currentCoroutineContext().ensureActive()
            // Estimated input memory for the group: 2 bytes per character of each block's text
            // form, plus for each image twice its encoded size and 8 bytes per decoded pixel.
            var inputBytes = 0L
            blocks.forEach { block -> inputBytes += block.toString().length.toLong() * 2L }
            blocks.filterIsInstance<ContentBlock.Image>().forEach { block ->
                val ref = snapshot.assets.firstOrNull { it.id == block.assetId }
                    ?: throw ExportFailure("ATTACHMENT_MISSING_OR_CHANGED", false)
                // The encoded size is found by reading the whole stream, stopping with CAPACITY
                // once it passes heapAdmission, so a huge file is not read to the end.
                val encodedSize = assets.open(workspaceId, ref.id).use { input ->
                    val buffer = ByteArray(8_192)
                    var total = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        if (total > heapAdmission) throw ExportFailure("CAPACITY", false)
                    }
                    total
                }
                inputBytes += encodedSize * 2L
                // SVG is skipped because BitmapFactory does not decode it; any other image without
                // a positive decoded size is ATTACHMENT_INVALID.
                if (ref.mimeType != "image/svg+xml") {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    assets.open(workspaceId, ref.id).use { BitmapFactory.decodeStream(it, null, bounds) }
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                        throw ExportFailure("ATTACHMENT_INVALID", false)
                    }
                    // For example a 2,000 × 1,500 image adds 24,000,000 bytes.
                    inputBytes += bounds.outWidth.toLong() * bounds.outHeight.toLong() * 8L
                }
            }
            // With a 32 MiB budget, width 1,440 and 1,000,000 input bytes: 33,554,432 − 4,271,360
            // − 1,000,000 = 28,283,072, and divided by 5,760 that gives 4,910, which is capped to
            // 1,024 rows.
            val availableTile = heapAdmission - fixedMemory - inputBytes
            val tileHeight = minOf(1_024L, availableTile / tileOverhead).toInt()
            // A negative availableTile also lands here, because the division keeps the sign.
            if (tileHeight < 1) throw ExportFailure("CAPACITY", false)
            val layout = renderer.layout(blocks, workspaceId, width, 1)
            if (layout.errors.isNotEmpty()) {
                renderer.release(layout)
                throw ExportFailure("LAYOUT_FAILED", false)
            }
            // heights and tileRows are indexed like groups, and the second pass relies on that
            // order.
            heights += layout.totalHeightPx
            tileRows += tileHeight
            totalHeight += layout.totalHeightPx
            // Keeps the total within Int, since the PNG writer and validatePng are given
            // totalHeight.toInt().
            if (totalHeight > 2_147_483_646L) {
                renderer.release(layout)
                throw ExportFailure("CAPACITY", false)
            }
            // Only tracks the largest estimated footprint for the payload's peakBufferBytes; it
            // plays no part in admission.
            peakInputs = maxOf(
                peakInputs,
                fixedMemory + inputBytes + 4L * width * minOf(tileHeight, layout.totalHeightPx),
            )
            renderer.release(layout)
        }
        // Fails when every group laid out to zero height.
        if (totalHeight <= 0L) throw ExportFailure("LAYOUT_FAILED", false)
        // Each PNG scanline holds 4 bytes per pixel plus one filter byte; at width 1,440 and
        // height 10,000 this is 57,610,000 bytes.
        val projected = (4L * width + 1L) * totalHeight
        // Continuing the example: 115,220,000 + 576,100 + 2,097,152 = 117,893,252 bytes must be
        // free.
        val requiredDisk = 2L * projected + projected / 100L + 2_097_152L
        if (diskBytes() < requiredDisk) throw ExportFailure("DISK_SPACE", true)
        val staging = File(context.noBackupFilesDir.canonicalFile, "long-image-staging")
        staging.mkdirs()
        // The parent is already canonical, so this fails when the staging directory resolves
        // somewhere else, for example through a symbolic link.
        require(staging.canonicalFile == staging.absoluteFile)
        // Both file names derive from workspaceId and id, and both files are deleted in the
        // finally block, whatever the outcome.
        val output = File(staging, "$workspaceId-$id.png")
        val temporary = File(staging, "$workspaceId-$id.tmp")
        try {
            // Second pass: render tile by tile and stream the rows into the PNG.
            temporary.outputStream().use { stream ->
                PngRowWriter(stream, width, totalHeight.toInt()).use { encoder ->
                    val pixels = IntArray(width)
                    val bytes = ByteArray(width * 4)
                    groups.forEachIndexed { index, blocks ->
                        val layout = renderer.layout(blocks, workspaceId, width, 1)
                        try {
                            // The PNG header already commits to totalHeight, so a group whose
                            // second layout differs from the first pass aborts with
                            // LAYOUT_CHANGED.
                            if (layout.errors.isNotEmpty() || layout.totalHeightPx != heights[index]) {
                                throw ExportFailure("LAYOUT_CHANGED", false)
                            }
                            var top = 0
                            while (top < layout.totalHeightPx) {
                                currentCoroutineContext().ensureActive()
                                // The last tile takes the remainder; a 2,500 px group with
                                // 1,024-row tiles is rendered as 1,024, 1,024 and 452 rows.
                                val rows = minOf(tileRows[index], layout.totalHeightPx - top)
                                renderer.renderTile(layout, top, rows).also { tile ->
                                    try {
                                        repeat(tile.height) { row ->
                                            tile.getPixels(pixels, 0, width, 0, row, width, 1)
                                            pixels.indices.forEach { index ->
                                                val pixel = pixels[index]
                                                val offset = index * 4
                                                // getPixels yields ARGB ints, and they are rewritten
                                                // as R, G, B, A bytes for the encoder.
                                                bytes[offset] = (pixel shr 16).toByte()
                                                bytes[offset + 1] = (pixel shr 8).toByte()
                                                bytes[offset + 2] = pixel.toByte()
                                                bytes[offset + 3] = (pixel ushr 24).toByte()
                                            }
                                            encoder.writeRgbaRows(bytes, 1)
                                        }
                                        // top advances by the tile's real height, so the loop ends
                                        // according to what the renderer returned.
                                        top += tile.height
                                    } finally {
                                        // The tile bitmap is recycled even when encoding throws or
                                        // the coroutine is cancelled.
                                        tile.recycle()
                                    }
                                }
                            }
                        } finally {
                            renderer.release(layout)
                        }
                    }
                    encoder.finish()
                }
                // Forces the file contents to storage before validation and the move read it back.
                stream.fd.sync()
            }
            validatePng(temporary, width, totalHeight.toInt())
            // A second reload catches records or assets that changed while rendering, before
            // anything is imported or recorded.
            require(
                SnapshotBuilder(records, assets).load(workspaceId, snapshot.id) == snapshot,
            )
            // The temporary and output files share the staging directory, so the atomic rename
            // does not cross file systems.
            Files.move(
                temporary.toPath(),
                output.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
            val asset = output.inputStream().use { source ->
                assets.importAsset(workspaceId, source, "image/png", "long-image-$id")
            }
            // fingerprint, recordRefs, asset and height are the fields the reuse path at the start
            // of perform checks.
            val payload = buildJsonObject {
                put("snapshotId", snapshot.id)
                put("fingerprint", snapshot.fingerprint)
                put("recordRefs", Json.encodeToJsonElement(snapshot.recordRefs))
                put("asset", Json.encodeToJsonElement(asset))
                put("width", width)
                put("height", totalHeight)
                put("peakBufferBytes", peakInputs)
                put("rendererVersion", 3)
            }
            // The record's timestamp comes from the last entry; a snapshot with no entries throws
            // here and is reported as INVALID_SNAPSHOT_OR_RENDER.
            records.appendBatch(
                workspaceId,
                listOf(
                    RecordEnvelope(
                        RecordRef("export-ready", id, 1),
                        workspaceId,
                        snapshot.taskId,
                        snapshot.entries.last().record.createdAt,
                        payload,
                    ),
                ),
                "export-ready-$id",
            )
            return ExportResult.Ready(asset)
        } finally {
            // Both staging files are removed on success as well, after the image has been handed
            // to importAsset.
            temporary.delete()
            output.delete()
        }
    }

    // Returns the header group first, one group per entry in snapshot order, and the footer group
    // last.
    private fun transcriptGroups(copy: UiCopy, snapshot: TranscriptSnapshot): List<List<ContentBlock>> = buildList {
        add(listOf(ContentBlock.Text(TranscriptHeader.markdown(snapshot))))
        snapshot.entries.forEach { entry ->
            val record = entry.record
            val payload = record.payload
            // The record kind is tested before the role; "user" is labelled like "student" and
            // "assistant" like "teacher", and any other record falls back to the transcript label.
            val sectionKey = when {
                record.ref.kind == "submission" -> "export.section.submission"
                record.ref.kind == "practice-item" -> "export.section.practice"
                record.ref.kind == "question" -> "export.section.question"
                record.ref.kind == "completion" -> "export.section.completion"
                payload["role"]?.jsonPrimitive?.contentOrNull == "student" -> "export.section.student"
                payload["role"]?.jsonPrimitive?.contentOrNull == "teacher" -> "export.section.teacher"
                payload["role"]?.jsonPrimitive?.contentOrNull == "user" -> "export.section.student"
                payload["role"]?.jsonPrimitive?.contentOrNull == "assistant" -> "export.section.teacher"
                else -> "export.section.transcript"
            }
            // Corrected records get a label carrying their revision number, and shared entries a
            // further label.
            val corrected = if (payload.containsKey("correctedFrom")) {
                copy.format("export.section.corrected", "n" to record.ref.revision.toString())
            } else ""
            val shared = if (entry.shared) copy.get("export.section.shared") else ""
            add(
                buildList {
                    add(ContentBlock.Text("## ${copy.get(sectionKey)}$corrected$shared\n\n${record.createdAt}"))
                    // Practice items take their blocks from "stem" and every other record from
                    // "blocks"; when no array is found, a "body" string is used instead, if
                    // present.
                    val blocksKey = if (record.ref.kind == "practice-item") "stem" else "blocks"
                    val blockArray = payload[blocksKey] as? JsonArray
                    if (blockArray != null) {
                        blockArray.forEach { add(decodeBlock(it.jsonObject)) }
                    } else {
                        payload["body"]?.jsonPrimitive?.contentOrNull?.let { add(ContentBlock.Text(it)) }
                    }
                    // This tests the same key the blocks were read from, so practice items check
                    // stem.
                    payload["questionText"]?.jsonPrimitive?.contentOrNull
                        ?.takeIf { it.isNotBlank() && payload[blocksKey] == null }
                        ?.let { add(ContentBlock.Text(it)) }
                    (payload["steps"] as? JsonArray)?.forEach { step ->
                        val decoded = step.jsonObject
                        // Each step needs a "text" field, and getValue throws when it is missing.
                        add(ContentBlock.Text(decoded.getValue("text").jsonPrimitive.content))
                        // An uncertain step adds a note with its reason, or with an empty reason
                        // when none is given.
                        if (decoded["uncertain"]?.jsonPrimitive?.booleanOrNull == true) {
                            val reason = decoded["reason"]?.jsonPrimitive?.contentOrNull.orEmpty()
                            add(ContentBlock.Text(copy.format("export.section.uncertain", "name" to reason)))
                        }
                    }
                    (payload["conditions"] as? JsonObject)?.forEach { (key, value) ->
                        add(ContentBlock.Text("$key：${if (value is JsonPrimitive) value.content else value.toString()}"))
                    }
                    (payload["pages"] as? JsonArray)
                        ?.sortedWith(TranscriptOrderComparator())
                        ?.forEach { initial ->
                            val page = initial.jsonObject
                            // Both "original" and "selected" are required; the selected image is
                            // added only when its id differs from the original.
                            val original = Json.decodeFromJsonElement<AssetRef>(page.getValue("original"))
                            val selected = Json.decodeFromJsonElement<AssetRef>(page.getValue("selected"))
                            add(
                                ContentBlock.Image(
                                    original.id,
                                    copy.get("export.image.original"),
                                ),
                            )
                            if (original.id != selected.id) {
                                add(
                                    ContentBlock.Image(
                                        selected.id,
                                        copy.get("export.image.selected"),
                                    ),
                                )
                            }
                        }
                },
            )
        }
        // The footer counts snapshot.recordRefs and ends with the complete or in-progress label,
        // chosen by snapshot.mode.
        add(
            listOf(
                ContentBlock.Text(
                    copy.format("export.footer.count", "n" to snapshot.recordRefs.size.toString()) +
                        copy.get(
                            if (snapshot.mode == ExportMode.COMPLETE) {
                                "export.footer.complete"
                            } else {
                                "export.footer.progress"
                            },
                        ),
                ),
            ),
        )
    }

    // Required fields are read with !!, so a missing field throws NullPointerException, which
    // export reports as INVALID_SNAPSHOT_OR_RENDER; an unknown type gives UNSUPPORTED_CONTENT
    // instead.
    private fun decodeBlock(payload: JsonObject): ContentBlock = when (payload["type"]!!.jsonPrimitive.content) {
        "text" -> ContentBlock.Text(payload["markdown"]!!.jsonPrimitive.content)
        "math" -> ContentBlock.Math(
            payload["latex"]!!.jsonPrimitive.content,
            payload["display"]!!.jsonPrimitive.boolean,
        )
        "image" -> ContentBlock.Image(
            payload["assetId"]!!.jsonPrimitive.content,
            payload["caption"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        )
        "table" -> ContentBlock.Table(
            payload["headers"]!!.jsonArray
                .map { element -> element.jsonPrimitive.content },
            payload["rows"]!!.jsonArray
                .map { row -> row.jsonArray.map { value -> value.jsonPrimitive.content } },
        )
        else -> throw ExportFailure("UNSUPPORTED_CONTENT", false)
    }

    companion object {
        /**
         * Held in the companion object, so every LongImageExporter in the process shares one lock.
         */
        private val gate = Mutex()
    }
}
