/*
 * Stores one run checkpoint per profile as JSON in the private "service-runs" preferences, keyed
 * by the profile id. load returns null when the entry is absent or cannot be parsed, and save
 * writes or removes it. Both methods are synchronized.
 */
package cn.pririvo.aitutor.service

import android.content.Context
import kotlinx.serialization.json.jsonObject

/** Keeps the run checkpoint of a profile in shared preferences. */
class PreferencesRunStore(context: Context, profileId: String) : RunStore {
    private val preferences = context.getSharedPreferences("service-runs", Context.MODE_PRIVATE)
    private val key = profileId
    @Synchronized override fun load(): RunCheckpoint? =
        preferences.getString(key, null)?.let { raw ->
            runCatching {
                val object_ = serviceJson.parseToJsonElement(raw).jsonObject
                // A missing or non-numeric cursor loads as 0, and a negative one is clamped, so
                // "-5" becomes 0.
                RunCheckpoint(
                    object_.str("quote"),
                    object_.str("key"),
                    object_.str("run"),
                    object_.str("cursor").toLongOrNull()?.coerceAtLeast(0) ?: 0,
                    object_.str("intent"),
                )
            }.getOrNull()
        }

    @Synchronized override fun save(value: RunCheckpoint?) {
        val committed = preferences.edit().also { edit ->
            if (value == null) edit.remove(key) else edit.putString(
                key,
                jsonBody(
                    "quote" to value.quoteId,
                    "key" to value.key,
                    "run" to value.runId,
                    "cursor" to value.cursor.toString(),
                    "intent" to value.intent,
                ).toString(),
            )
        }.commit()
        // commit blocks and returns false on failure, which check turns into an
        // IllegalStateException.
        check(committed) { "RUN_CHECKPOINT_PERSISTENCE_FAILED" }
    }
}
