/*
 * Persists each workspace's chat selection and its composer drafts as JSON strings in
 * SharedPreferences. Each getter loads its key through read, which yields null for absent or
 * unparsable data, so the caller falls back to defaults. Each setter builds a JSON object and
 * stores it through write.
 */
package cn.pririvo.aitutor.learning

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ChatSessionStore(private val preferences: SharedPreferences) {
    /**
     * SupervisorJob keeps one failed background commit from cancelling later launches on this
     * scope.
     */
    private val persistenceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun selection(workspaceId: String): ChatSessionSelection {
        val value = read("selection:$workspaceId") ?: return ChatSessionSelection()
        // Absent keys or JSON nulls become null ids, and response falls back to "MESSAGE".
        return ChatSessionSelection(
            taskId = value["taskId"]?.jsonPrimitive?.contentOrNull,
            parentTaskId = value["parentTaskId"]?.jsonPrimitive?.contentOrNull,
            response = value["response"]?.jsonPrimitive?.contentOrNull ?: "MESSAGE",
        )
    }

    fun select(workspaceId: String, taskId: String?, parentTaskId: String?, response: String) {
        write("selection:$workspaceId", buildJsonObject {
            // Null ids are left out, so selection reads them back as null.
            taskId?.let { put("taskId", it) }
            parentTaskId?.let { put("parentTaskId", it) }
            put("response", response)
        })
    }

    fun composer(workspaceId: String, taskId: String?, parentTaskId: String? = null): ChatComposerState {
        // The key matches the one saveComposer builds for the same ids, so the draft comes back
        // for the task it was saved under.
        val value = read(composerKey(workspaceId, taskId, parentTaskId)) ?: return ChatComposerState()
        return ChatComposerState(
            text = value["text"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            // Entries that are not primitives are skipped rather than rejected.
            assetIds = (value["assetIds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
            activityId = value["activityId"]?.jsonPrimitive?.contentOrNull,
        )
    }

    fun saveComposer(
        workspaceId: String,
        taskId: String?,
        parentTaskId: String?,
        state: ChatComposerState,
    ) {
        write(composerKey(workspaceId, taskId, parentTaskId), buildJsonObject {
            state.activityId?.let { put("activityId", it) }
            put("text", state.text)
            // distinct keeps the first of each duplicate, so [a, a, b] is stored as [a, b].
            put("assetIds", JsonArray(state.assetIds.distinct().map(::JsonPrimitive)))
        })
    }

    fun flushInBackground() {
        persistenceScope.launch {
            // Runs commit on the IO dispatcher so the caller's thread does not block on the disk
            // write.
            preferences.edit().commit()
        }
    }

    private fun composerKey(
        workspaceId: String,
        taskId: String?,
        parentTaskId: String?,
    ): String {
        // taskId takes precedence over parentTaskId. Workspace w with a null task and parent p1
        // gives composer:w:continuation:p1, and both null gives composer:w:home.
        val key = taskId
            ?: parentTaskId?.let { "continuation:$it" }
            ?: "home"
        return "composer:$workspaceId:$key"
    }

    /**
     * runCatching turns malformed JSON or a non-object value into null, the same result as a
     * missing key.
     */
    private fun read(key: String): JsonObject? = runCatching {
        preferences.getString(key, null)?.let { Json.parseToJsonElement(it).jsonObject }
    }.getOrNull()

    private fun write(key: String, value: JsonObject) {
        // apply updates memory at once and writes to disk asynchronously.
        preferences.edit().putString(key, value.toString()).apply()
    }
}
