package cn.pririvo.aitutor.core.models

/**
 * Reads the model's streamed preview of a lesson draft.
 *
 * This reads the streamed JSON character by character and yields the learner-facing text: the
 * body of every `markdown` field whose block is of type `text` in the canonical lesson envelope,
 * in stream order.
 *
 * It is deliberately NOT a general JSON parser. It recognizes the one shape of lesson document it
 * needs and does nothing with anything else:
 *
 * - a field becomes visible only once it is known to be learner-facing - a `markdown` field whose
 *   block `type` is `text` - and only the value string that belongs to it is emitted. Keys, other
 *   blocks and sibling fields never reach the learner.
 * - escapes are decoded here. A surrogate pair written as two escapes is joined back into one
 *   code point.
 * - an escape the grammar does not allow taints the reader; nothing further is read.
 *
 * Not thread safe.
 */
class VisibleDraftText {

    private val out = StringBuilder()
    private var state = State.OUT
    private var kind = Kind.UNKNOWN
    private val string = StringBuilder()
    private val escape = StringBuilder()
    private val stack = ArrayList<Frame>()
    private var pendingKey: String? = null

    // The key string that just closed. It is not yet known to be an object key, because the
    // colon that would confirm that has not been read. AFTER_STRING answers the question.
    private var closedString: String? = null

    // The value the most recent confirmed `"key":` expects; consumed by the next token.
    private var expect: Kind = Kind.OTHER

    // Whether a confirmed `"key":` is still waiting for its value.
    private var expectingValue = false

    // A lead surrogate from an escape whose partner has not arrived yet.
    private var heldHigh: Char? = null
    private var pendingSeparator = false
    private var tainted = false
    private var cached: String? = null

    /** Feed the next chunk of raw JSON source. */
    fun accept(delta: String) {
        if (tainted) return
        for (ch in delta) {
            when (state) {
                State.OUT -> stepOut(ch)
                State.AFTER_STRING -> stepAfterString(ch)
                State.IN_STRING -> stepInString(ch)
                State.IN_ESCAPE -> stepInEscape(ch)
            }
            if (tainted) return
        }
    }

    /** The learner-facing text accepted so far, in stream order. */
    fun visible(): String = cached ?: out.toString().also { cached = it }

    // Structural characters outside strings.
    private fun stepOut(ch: Char) {
        when {
            ch == '"' -> {
                state = State.IN_STRING
                string.setLength(0)
                kind = if (expectingValue) expect else Kind.KEY
                expect = Kind.OTHER
                expectingValue = false
                // A readable text body joins the previously visible body with a blank line.
                if (kind == Kind.STREAM) pendingSeparator = out.isNotEmpty()
                if (kind == Kind.HELD_STREAM) stack.last().held = StringBuilder()
            }

            ch == '{' -> openFrame(isObject = true)
            ch == '[' -> openFrame(isObject = false)
            ch == '}' || ch == ']' -> closeFrame()
            ch == ',' -> clearPending()
            ch == ':' -> { /* the colon was already handled after the key string */ }
            ch.isWhitespace() -> { /* allowed by JSON */ }
            // A bare token (a number, `true`, `null`) is a value; it consumes any pending
            // expectation without contributing visible text.
            else -> clearPending()
        }
    }

    private fun openFrame(isObject: Boolean) {
        stack.add(Frame(key = pendingKey, isObject = isObject))
        // A container is a value, so it consumes any pending key.
        clearPending()
    }

    private fun closeFrame() {
        if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
        // A closed container is a value.
        clearPending()
    }

    private fun clearPending() {
        pendingKey = null
        expectingValue = false
        expect = Kind.OTHER
    }

    // Decide, with one character of lookahead, whether the closed string was a key.
    private fun stepAfterString(ch: Char) {
        if (ch.isWhitespace()) return
        val keyName = closedString
        closedString = null
        if (ch == ':' && keyName != null) {
            state = State.OUT
            expectingValue = true
            pendingKey = keyName
            expect = if (isLessonBlockHere()) resolveExpectation(keyName) else Kind.OTHER
            return
        }
        // The character that answered the question belongs to the structure after the string.
        state = State.OUT
        clearPending()
        stepOut(ch)
    }

    private fun stepInString(ch: Char) {
        when (ch) {
            '"' -> closeString()
            '\\' -> {
                state = State.IN_ESCAPE
                escape.setLength(0)
                escape.append(ch)
            }
            else -> emit(ch)
        }
    }

    private fun closeString() {
        // A high surrogate still held when the string closes is written out as it is.
        flushHeld()
        if (kind == Kind.TYPE) {
            val frame = stack.last()
            frame.blockType = string.toString()
            val held = frame.held
            frame.held = null
            if (frame.blockType == "text" && held != null) {
                pendingSeparator = out.isNotEmpty()
                held.forEach(::appendVisible)
            }
        }
        state = State.AFTER_STRING
        closedString = if (kind == Kind.KEY) string.toString() else null
        kind = Kind.UNKNOWN
    }

    private fun stepInEscape(ch: Char) {
        escape.append(ch)
        when {
            // The single-character escapes the grammar allows.
            escape.length == 2 -> when (ch) {
                '"' -> { emitCode('"'.code); finishEscape() }
                '\\' -> { emitCode('\\'.code); finishEscape() }
                '/' -> { emitCode('/'.code); finishEscape() }
                'b' -> { emitCode(0x08); finishEscape() }
                'f' -> { emitCode(0x0C); finishEscape() }
                'n' -> { emitCode('\n'.code); finishEscape() }
                'r' -> { emitCode('\r'.code); finishEscape() }
                't' -> { emitCode('\t'.code); finishEscape() }
                'u' -> { /* keep reading */ }
                // Any other escape is not valid JSON.
                else -> tainted = true
            }

            !ch.isHexDigit() -> tainted = true

            escape.length == 6 -> {
                val code = escape.subSequence(2, 6).toString().toInt(16)
                emitCode(code)
                finishEscape()
            }
        }
    }

    private fun finishEscape() {
        escape.setLength(0)
        state = State.IN_STRING
    }

    // A completed unit of the field being read. Text reaches the learner only here.
    private fun emit(ch: Char) {
        when (kind) {
            Kind.KEY, Kind.TYPE -> string.append(ch)
            Kind.STREAM -> {
                flushHeld()
                appendVisible(ch)
            }
            // A markdown value can stream before its block type arrives; it is held back until
            // the type is known.
            Kind.HELD_STREAM -> stack.last().held?.append(ch)
            Kind.UNKNOWN, Kind.OTHER -> Unit
        }
    }

    private fun emitCode(code: Int) {
        when (kind) {
            // Keys and type values collect the decoded character.
            Kind.KEY, Kind.TYPE -> string.append(code.toChar())
            Kind.HELD_STREAM -> stack.last().held?.let { it.append(code.toChar()) }
            Kind.STREAM -> {
                if (code in 0xD800..0xDBFF) {
                    // A new lead surrogate writes out any older one that found no partner.
                    flushHeld()
                    heldHigh = code.toChar()
                } else if (code in 0xDC00..0xDFFF && heldHigh != null) {
                    // Adjacent surrogate escapes form one supplementary code point.
                    val high = heldHigh!!
                    heldHigh = null
                    appendVisible(high)
                    appendVisible(code.toChar())
                } else {
                    flushHeld()
                    appendVisible(code.toChar())
                }
            }
            Kind.UNKNOWN, Kind.OTHER -> Unit
        }
    }

    private fun flushHeld() {
        heldHigh?.let { heldHigh = null; appendVisible(it) }
    }

    private fun appendVisible(ch: Char) {
        if (pendingSeparator) {
            pendingSeparator = false
            out.append("\n\n")
        }
        out.append(ch)
        cached = null
    }

    /**
     * True when the innermost object is a member of a `blocks` array directly under the root
     * object, or of a keyed array inside the root's `sections` object.
     */
    private fun isLessonBlockHere(): Boolean {
        val top = stack.lastOrNull() ?: return false
        if (!top.isObject) return false
        val depth = stack.size
        val last = depth - 1
        if (last != 2 && last != 3) return false
        if (!stack[0].isObject || stack[0].key != null) return false
        // The container directly holding the record must be an array.
        val parent = stack[depth - 2]
        if (parent.isObject) return false
        if (last == 2) return parent.key == "blocks"
        return parent.key != null && stack[1].isObject && stack[1].key == "sections"
    }

    private fun resolveExpectation(keyName: String): Kind = when (keyName) {
        "type" -> Kind.TYPE
        // A markdown value is held until the block's type is known.
        "markdown" -> when (stack.last().blockType) {
            "text" -> Kind.STREAM
            null -> Kind.HELD_STREAM
            else -> Kind.OTHER
        }
        else -> Kind.OTHER
    }

    private fun Char.isHexDigit(): Boolean =
        this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

    private enum class State { OUT, AFTER_STRING, IN_STRING, IN_ESCAPE }

    private enum class Kind { UNKNOWN, KEY, TYPE, STREAM, HELD_STREAM, OTHER }

    private class Frame(val key: String?, val isObject: Boolean) {
        var blockType: String? = null
        var held: StringBuilder? = null
    }
}
