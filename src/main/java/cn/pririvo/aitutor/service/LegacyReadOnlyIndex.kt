/*
 * Reads legacy records from a directory of workspace folders named by canonical UUIDs, each
 * holding commit folders named by 64 hex characters. For each commit it parses receipt.json and
 * loads each record file the receipt lists. A record is kept only if its name is the SHA-256 of
 * its ref, its bytes match the receipt hash, and its workspace and ref agree with the receipt. Its
 * payload is then flattened to text, and results are sorted newest first and capped at 1,000.
 */
package cn.pririvo.aitutor.service

import cn.pririvo.aitutor.core.records.RecordRef
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class LegacyReadOnlyIndex(private val root: File) {
    fun records(): List<LegacyRecord> {
        if (!root.isDirectory) return emptyList()
        val base = root.canonicalFile
        val found = mutableListOf<LegacyRecord>()
        // Round-tripping through UUID keeps only canonical lowercase names: an uppercase name
        // parses but prints differently, and a non-UUID throws and maps to false.
        val workspaces = base.listFiles()?.filter { it.isDirectory && runCatching { UUID.fromString(it.name).toString() == it.name }.getOrDefault(false) }.orEmpty()
        workspaces.forEach { workspace ->
            File(workspace, "commits").listFiles()?.filter { it.isDirectory && it.name.matches(Regex("[0-9a-f]{64}")) }.orEmpty().forEach { commit ->
                // A broken commit is skipped; records already read from it are kept.
                runCatching {
                    val receiptFile = File(commit, "receipt.json")
                    // Receipts over 2 MiB are skipped whole; this return leaves the runCatching
                    // block, not the loop.
                    if (!receiptFile.isFile || receiptFile.length() > 2_097_152) return@runCatching
                    val receipt = serviceJson.parseToJsonElement(receiptFile.readText()).jsonObject
                    // A receipt copied from another workspace's folder is ignored.
                    if (receipt.str("workspaceId") != workspace.name) return@runCatching
                    (receipt["records"] as? JsonArray)?.take(500)?.forEach { item ->
                        val entry = item.jsonObject
                        val ref = entry.obj("ref") ?: return@forEach
                        // The file name is the SHA-256 hex of the ref as the record store writes
                        // it (RecordRef's own field order), not of the receipt's sorted keys.
                        val recordRef = runCatching { serviceJson.decodeFromJsonElement(RecordRef.serializer(), ref) }.getOrNull() ?: return@forEach
                        val name = "${sha(serviceJson.encodeToString(RecordRef.serializer(), recordRef).toByteArray())}.json"
                        val file = File(commit, name).canonicalFile
                        // The record file must stay inside the index root.
                        if (!file.toPath().startsWith(base.toPath()) || !file.isFile || file.length() > 2_097_152) return@forEach
                        val bytes = file.readBytes()
                        // The lowercase hex from sha must equal the receipt's sha256 exactly.
                        if (sha(bytes) != entry.str("sha256")) return@forEach
                        val memory = serviceJson.parseToJsonElement(String(bytes)).jsonObject
                        // The stored record must repeat the receipt's workspace and ref.
                        if (memory.str("workspaceId") != workspace.name || memory.obj("ref") != ref) return@forEach
                        val payload = memory.obj("payload") ?: return@forEach
                        val text = visibleText(payload)
                        // Records whose extracted text is blank are dropped; the id joins ref id
                        // and revision with a colon.
                        if (!text.isBlank()) found += LegacyRecord("${ref.str("id")}:${ref.str("revision")}", workspace.name, ref.str("kind"), memory.str("createdAt"), text, payload)
                    }
                }
            }
        }
        // createdAt is compared as a string, so the order is correct only for timestamps that sort
        // lexically. The cap applies after sorting, so the newest 1,000 are kept.
        return found.sortedByDescending { it.createdAt }.take(1_000)
    }
    /**
     * Two lowercase hex digits per byte give a 64-character digest.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Only the listed keys of an object contribute, in the object's own order, and blank parts are
     * dropped. Null primitives give an empty string. For example,
     * {"text":"a","id":"x","blocks":[{"content":"b"}]} gives "a\n\nb".
     */
    private fun visibleText(element: JsonElement): String = when (element) {
        is JsonObject -> element.filterKeys { it in setOf("text", "markdown", "latex", "content", "blocks", "question", "answer", "original") }.values.map { visibleText(it) }.filter { !it.isBlank() }.joinToString("\n\n")
        is JsonArray -> element.joinToString("\n\n") { visibleText(it) }
        is JsonPrimitive -> element.contentOrNull ?: ""
    }
}
