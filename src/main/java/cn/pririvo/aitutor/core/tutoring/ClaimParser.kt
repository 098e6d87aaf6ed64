package cn.pririvo.aitutor.core.tutoring

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Arithmetic evaluator over + - * / with BigDecimal values; division by zero is Undefined.
internal class ClaimParser(private val s: String) {
    private var i = 0
    fun atEnd() = i >= s.length

    fun skipSpaces() { while (i < s.length && s[i].isWhitespace()) i++ }

    private fun peek(): Char? { skipSpaces(); return if (i < s.length) s[i] else null }

    /**
     * Lowest precedence, folded left: "8-2-1" is 5 and "2+3*4" is 14. Returns null on a missing
     * operand but stops quietly at the first non-operator, so atEnd shows whether all input was
     * read.
     */
    fun sum(): ClaimValue? {
        var v = product() ?: return null
        while (true) {
            val c = peek() ?: break
            if (c != '+' && c != '-' && c != '−') break else i++
            val r = product() ?: return null
            v = combine(v, r, c)
        }
        return v
    }

    private fun product(): ClaimValue? {
        var v = unary() ?: return null
        while (true) {
            val c = peek() ?: break
            if (c != '*' && c != '×' && c != '/' && c != '÷') break else i++
            val r = unary() ?: return null
            v = combine(v, r, c)
        }
        return v
    }

    /**
     * Recursive, so "--3" is 3; negating Undefined keeps it Undefined.
     */
    private fun unary(): ClaimValue? {
        val c = peek() ?: return null
        if (c == '+' || c == '-' || c == '−') {
            i++; val v = unary() ?: return null
            return if (c == '+') v else if (v is ClaimValue.Defined) ClaimValue.Defined(v.value.negate(claimMathContext)) else v
        }
        return number()
    }

    private fun number(): ClaimValue? {
        skipSpaces()
        val start = i
        while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
        if (i == start) return null
        val token = s.substring(start, i)
        // A lone dot or several dots are rejected; "5." and ".5" pass.
        if (token == "." || token.count { it == '.' } > 1) return null
        return try { ClaimValue.Defined(BigDecimal(token)) } catch (e: NumberFormatException) { null }
    }

    private fun combine(a: ClaimValue, b: ClaimValue, op: Char): ClaimValue {
        // Undefined absorbs every later operation; else below is / or ÷, where a zero divisor
        // gives Undefined instead of throwing.
        if (a !is ClaimValue.Defined || b !is ClaimValue.Defined) return ClaimValue.Undefined
        return when (op) {
            '+' -> ClaimValue.Defined(a.value.add(b.value, claimMathContext))
            '-', '−' -> ClaimValue.Defined(a.value.subtract(b.value, claimMathContext))
            '*', '×' -> ClaimValue.Defined(a.value.multiply(b.value, claimMathContext))
            else -> if (b.value.signum() == 0) ClaimValue.Undefined
            else ClaimValue.Defined(a.value.divide(b.value, claimMathContext))
        }
    }
}

/** Precision of every claim computation. */
internal val claimMathContext: MathContext = MathContext.DECIMAL128

/** A hint that states the answer outright (searched in the encoded draft, so `\boxed` too). */
internal val answerInHint = Regex("""(?i)\\boxed|最终答案|正确答案|答案(?:是|为)|final answer|the answer is""")

// A numeric expression claimed equal to a number, such as "3 × 4 = 12".
private val arithmeticClaim = Regex("""(?:[0-9]|\.(?=[0-9]))[0-9.\s+\-−*×/÷]*=\s*[-−]?[0-9]+(?:\.[0-9]+)?""")

/**
 * The first arithmetic claim in [text] whose left side does not give its right side, or null.
 * A claim counts only when it stands alone: its left side holds an operator and is not preceded by
 * a Latin letter, digit or operator (so "3x + 2 = 8" is no claim), and its right side is not followed by
 * more of an expression. A right side rounded or cut to its own decimals is true.
 */
internal fun firstFalseArithmeticClaim(text: String): String? = arithmeticClaim.findAll(text).map { ClaimSpan(it.range.first, it.range.last + 1, it.value) }
    .filter { span ->
        val before = text.substring(0, span.start).trimEnd().lastOrNull()
        val after = text.substring(span.end).trimStart().firstOrNull()
        fun Char.word() = this in 'a'..'z' || this in 'A'..'Z' || isDigit()
        (before == null || !(before.word() || before in "+-−*×/÷^=)}\\_" ||
            (before == '.' && text.getOrNull(span.start - 1) == '.'))) &&
            (after == null || !(after.word() || after in "+-−*×/÷^({.\\_"))
    }
    .firstOrNull { span ->
        val left = span.text.substringBefore('=')
        val parser = ClaimParser(left)
        val value = parser.sum()
        parser.skipSpaces()
        if (value == null || !parser.atEnd() || left.trim().drop(1).none { it in "+-−*×/÷" }) return@firstOrNull false
        val claimed = BigDecimal(span.text.substringAfter('=').trim().replace('−', '-'))
        value !is ClaimValue.Defined || listOf(RoundingMode.HALF_UP, RoundingMode.DOWN).none {
            value.value.setScale(claimed.scale(), it).compareTo(claimed) == 0
        }
    }?.text

/** Every string in a draft's data, at any depth. */
internal fun JsonObject.arithmeticDataStrings(): Sequence<String> {
    fun strings(element: JsonElement): Sequence<String> = when (element) {
        is JsonObject -> element.values.asSequence().flatMap(::strings)
        is JsonArray -> element.asSequence().flatMap(::strings)
        is JsonPrimitive -> if (element.isString) sequenceOf(element.content) else emptySequence()
    }
    return strings(this)
}
