/*
 * Turns a JSON text into a read-only key-to-text table and serves UI strings from it. parse checks
 * that schemaVersion is 1 and keeps only the non-null primitive values under strings. get returns
 * the stored text, or the visible placeholder ⟨key⟩ when the key is missing or blank. Each missing
 * key is recorded once under a lock, and onMissing is called only on that first miss. format calls
 * get first and then fills {name} tokens in one pass. EMPTY has no entries and a no-op callback,
 * so every lookup on it yields a placeholder and nothing is reported.
 */
package cn.pririvo.aitutor.copy

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * 界面文案表 —— 已经解析好的、只读的 `key → 文案`。
 *
 * 内容来自 `assets/ui-copy.json`。
 * 这里不拼字符串也不长任何默认文字——把 key 交给这个表换成文案，仅此而已。
 *
 * 表缺 key 不抛错也不留白：返回可见占位符 `⟨key⟩`。
 */
class UiCopy private constructor(
    private val strings: Map<String, String>,
    private val onMissing: (String) -> Unit,
) {
    private val missingKeys = mutableSetOf<String>()
    private val lock = Any()

    val size: Int get() = strings.size

    /** 被访问过、却不在表里的 key——只增不减。 */
    val missing: Set<String> get() = synchronized(lock) { missingKeys.toSet() }

    /** 取文案。缺失或为空白时返回占位符，并把 key 记进 [missing] / 第一次缺失时丢给 [onMissing]。 */
    operator fun get(key: String): String {
        val value = strings[key]
        // Blank text counts as missing too, so a value of "   " gives "⟨key⟩" and is recorded in
        // missing.
        if (!value.isNullOrBlank()) return value
        report(key)
        return "⟨$key⟩"
    }

    /**
     * 带参取文案 —— 替换 `{name}` 占位符。
     *
     * 占位符名不在 [args] 里就原样保留（`{xxx}`）。
     * 值里再出现的 `{` 不会被二次替换——一次过完，不递归。
     */
    fun format(key: String, vararg args: Pair<String, String>): String {
        val template = get(key)
        val values = args.toMap()
        // For a template "Hi {name}, {age}" with name→"Li", the result is "Hi Li, {age}". A
        // missing key gives "⟨key⟩", which has no braces, so it passes through unchanged.
        return PLACEHOLDER.replace(template) { match ->
            values[match.groupValues[1]] ?: match.value
        }
    }

    private fun report(key: String) {
        // Set.add returns true only for a new element, so onMissing fires once per key. The
        // callback runs after the synchronized block, not while the lock is held.
        val firstTime = synchronized(lock) { missingKeys.add(key) }
        if (firstTime) onMissing(key)
    }

    companion object {
        private const val SCHEMA_VERSION = 1

        /** `{name}`：名字以字母开头，后跟字母或数字。 */
        private val PLACEHOLDER = Regex("""\{([A-Za-z][A-Za-z0-9]*)\}""")

        /** 空表：资产读不出来时整页文案都退化成这个，而不是白界面。 */
        val EMPTY: UiCopy = UiCopy(emptyMap()) {}

        /**
         * 解析 `ui-copy.json`。
         *
         * 只收 `strings` 里非 null 的原始值：`schemaVersion` 校验不过、缺 `strings`、JSON 坏，都抛 IllegalArgumentException。
         */
        fun parse(json: String, onMissing: (String) -> Unit = {}): UiCopy {
            val root = parseObject(json)

            // A missing, non-primitive or non-integer schemaVersion becomes null and fails the
            // require below.
            val version = (root["schemaVersion"] as? JsonPrimitive)?.intOrNull
            require(version == SCHEMA_VERSION) { "ui-copy.json 的 schemaVersion 必须是 $SCHEMA_VERSION，实际是 $version" }

            val strings = root["strings"] as? JsonObject
                ?: throw IllegalArgumentException("ui-copy.json 缺 strings 对象")
            // Numbers and booleans keep their literal text, so 3 becomes "3". JSON null, nested
            // objects and arrays are dropped.
            val map = strings.entries.mapNotNull { (key, value) ->
                (value as? JsonPrimitive)?.contentOrNull?.let { key to it }
            }.toMap()

            return UiCopy(map, onMissing)
        }

        private fun parseObject(json: String): JsonObject {
            val element = try {
                Json.parseToJsonElement(json)
            } catch (e: SerializationException) {
                throw IllegalArgumentException("ui-copy.json 不是合法 JSON", e)
            }
            return element as? JsonObject
                ?: throw IllegalArgumentException("ui-copy.json 的顶层必须是对象")
        }
    }
}
