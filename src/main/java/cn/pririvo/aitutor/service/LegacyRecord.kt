/*
 * One legacy index result: ref-derived id, workspace, kind, timestamp, extracted text, raw
 * payload.
 */
package cn.pririvo.aitutor.service

import kotlinx.serialization.json.JsonObject

data class LegacyRecord(val id: String, val workspace: String, val kind: String, val createdAt: String, val text: String, val payload: JsonObject)
