package cn.pririvo.aitutor.core.tutoring

import java.math.BigDecimal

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
