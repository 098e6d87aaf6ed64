/*
 * Imports 1 to 100 consented legacy records into the signed-in profile. The records are sorted and
 * given a deterministic batch id. Each is wrapped as JSON with the profile's stage and a sanitized
 * payload. The total size is checked before the records are sent, then home data reloads and a
 * notice is shown.
 */
package cn.pririvo.aitutor.service

import java.security.MessageDigest
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun ServiceViewModel.importLegacyRecords(confirmed: Boolean, records: List<LegacyRecord>) {
    require(confirmed) { "LEGACY_IMPORT_CONSENT_REQUIRED" }
    require(records.size in 1..100) { "INVALID_LEGACY_RECORD_COUNT" }
    val profileId = api.session()?.profileId ?: error("LOGIN_REQUIRED")
    val profile = mutable.value.profiles.firstOrNull { it.id == profileId } ?: error("PROFILE_REQUIRED")
    // Sorting by workspace:id makes the batch id below independent of input order, so the same
    // selection always hashes identically.
    val selected = records.sortedBy { "${it.workspace}:${it.id}" }
    // Batch id: SHA-256 over the profile id and the sorted record refs
    val batch = "legacy-${MessageDigest.getInstance("SHA-256").digest("$profileId|${selected.joinToString("|") { "${it.workspace}:${it.id}" }}".toByteArray()).joinToString("") { "%02x".format(it) }}"
    val payload = selected.map { record ->
        buildJsonObject {
            put("kind", record.kind)
            put("stage", profile.stage)
            /**
             * Subject falls back to subjectId, then to "unclassified", when each earlier value is
             * blank.
             */
            put("subject", record.payload.str("subject").ifBlank { record.payload.str("subjectId") }.ifBlank { "unclassified" })
            put("content", buildJsonObject {
                put("legacy_workspace", record.workspace)
                put("legacy_ref", record.id)
                put("legacy_kind", record.kind)
                put("legacy_created_at", record.createdAt)
                put("payload", sanitizeLegacy(record.payload))
            })
        }
    }
    // Serialized entries must total at most 2 MiB (2,097,152 bytes). A larger total throws before
    // any request is made.
    require(payload.sumOf { it.toString().toByteArray().size } <= 2 * 1024 * 1024) { "LEGACY_IMPORT_TOO_LARGE" }
    api.importRecords(profileId, payload, batch)
    loadHome()
    mutable.update { it.copy(notice = copy["service.legacy.imported"]) }
}
