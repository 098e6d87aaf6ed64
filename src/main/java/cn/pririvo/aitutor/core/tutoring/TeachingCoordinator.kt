package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.FlowState
import cn.pririvo.aitutor.skill.api.SkillRef
import java.security.MessageDigest
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 600,000 ms, which is 10 minutes per turn.
 */
const val TURN_BUDGET_MILLIS = 600_000L

/** The current time as an ISO-8601 offset timestamp. */
fun now(): String = OffsetDateTime.now().toString()

/** The SHA-256 of [text]'s UTF-8 bytes as lowercase hex. */
fun digest(text: String): String = MessageDigest.getInstance("SHA-256")
  .digest(text.toByteArray(Charsets.UTF_8))
  .joinToString("") { "%02x".format(it) }

/** Each intent's flow, addressed by id. */
fun flowId(intent: StudyIntent): String = when (intent) {
  // Ids are not always the lowercase constant name: ASSESS addresses "assessment". Changing an id
  // points that intent at a different flow.
  StudyIntent.PROBLEM -> "problem"
  StudyIntent.CONCEPT -> "concept"
  StudyIntent.ASSESS -> "assessment"
  StudyIntent.REVIEW -> "review"
  StudyIntent.EXAM -> "exam"
}

/** The payload a `task` record stores: the task's facts, its skill and its current flow position. */
fun encodeTask(t: LearningTask): JsonObject = buildJsonObject {
  // Stored by constant name and read back with valueOf, so renaming a StudyIntent or TaskStatus
  // constant makes stored tasks throw on decode.
  put("intent", t.intent.name)
  // An absent topic is written as an explicit JSON null; decodeTask treats a null and a missing
  // key the same.
  put(
    "topicRef",
    if (t.topicRef != null) Json.encodeToJsonElement(RecordRef.serializer(), t.topicRef)
    else JsonNull,
  )
  put("parentTaskId", t.parentTaskId)
  put("profileRef", Json.encodeToJsonElement(RecordRef.serializer(), t.profileRef))
  put(
    "skillRef",
    buildJsonObject {
      put("id", t.skill.id)
      put("version", t.skill.version)
      put("sha256", t.skill.sha256)
    },
  )
  put("flowId", t.state.flowId)
  put("nodeId", t.state.nodeId)
  put("variables", t.state.variables)
  put("status", t.status.name)
  put("requestId", t.requestId)
}

/** The inverse of [encodeTask]; the task's id and workspace come from the envelope. */
fun decodeTask(r: RecordEnvelope): LearningTask {
  val p = r.payload
  // getValue throws NoSuchElementException when a required key is missing, so every key encodeTask
  // always writes must still be present.
  val st = p.getValue("skillRef").jsonObject
  val skill = SkillRef(
    st.getValue("id").jsonPrimitive.content,
    st.getValue("version").jsonPrimitive.content,
    st.getValue("sha256").jsonPrimitive.content,
  )
  return LearningTask(
    id = r.ref.id,
    workspaceId = r.workspaceId,
    intent = StudyIntent.valueOf(p.getValue("intent").jsonPrimitive.content),
    topicRef = p["topicRef"]?.takeUnless { it is JsonNull }
      ?.let { Json.decodeFromJsonElement(RecordRef.serializer(), it) },
    parentTaskId = p["parentTaskId"]?.jsonPrimitive?.contentOrNull,
    profileRef = Json.decodeFromJsonElement(RecordRef.serializer(), p.getValue("profileRef")),
    skill = skill,
    state = FlowState(
      flowId = p.getValue("flowId").jsonPrimitive.content,
      nodeId = p.getValue("nodeId").jsonPrimitive.content,
      variables = p.getValue("variables").jsonObject,
      skill = skill,
    ),
    status = TaskStatus.valueOf(p.getValue("status").jsonPrimitive.content),
    requestId = p["requestId"]?.jsonPrimitive?.contentOrNull,
  )
}
