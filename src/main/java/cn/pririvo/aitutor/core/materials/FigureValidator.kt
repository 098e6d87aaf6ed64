/*
 * Checks a figure spec and collects error messages, and samples an expression into a polyline.
 * validate walks each primitive and appends to one shared error list through validateNumbers and
 * validateRadius, so an empty result means the spec passed. sample evaluates the expression at
 * evenly spaced x values. evaluate recurses through the tree and throws on unknown operators,
 * excessive depth or non-finite results.
 */
package cn.pririvo.aitutor.core.materials

object FigureValidator {
    fun validate(spec: FigureSpec): List<String> {
        val errors = mutableListOf<String>()
        // An empty or oversized primitive list adds one message, but the loop still checks each
        // primitive.
        if (spec.kind.isBlank() || spec.primitives.isEmpty() || spec.primitives.size > 2_000) errors += "Invalid figure size or kind"
        for (primitive in spec.primitives) {
            when (primitive) {
                is Primitive.Point -> validateNumbers(errors, primitive.x, primitive.y)
                is Primitive.Line -> validateNumbers(errors, primitive.x1, primitive.y1, primitive.x2, primitive.y2)
                is Primitive.Arrow -> {
                    validateNumbers(errors, primitive.x1, primitive.y1, primitive.x2, primitive.y2)
                    // Equal endpoints mean zero length. A bad arrow can add both this and a
                    // coordinate message.
                    if (primitive.x1 == primitive.x2 && primitive.y1 == primitive.y2) errors += "Zero arrow"
                }
                is Primitive.Axis -> {
                    validateNumbers(errors, primitive.x1, primitive.y1, primitive.x2, primitive.y2)
                    if (primitive.x1 == primitive.x2 && primitive.y1 == primitive.y2) errors += "Zero axis"
                }
                is Primitive.Circle -> { validateNumbers(errors, primitive.x, primitive.y); validateRadius(errors, primitive.radius) }
                is Primitive.Arc -> {
                    validateNumbers(errors, primitive.x, primitive.y, primitive.startDegrees, primitive.sweepDegrees); validateRadius(errors, primitive.radius)
                    // Sweep must be nonzero and at most one full turn either way, so -360.0 passes
                    // and 361.0 fails.
                    if (primitive.sweepDegrees == 0.0 || kotlin.math.abs(primitive.sweepDegrees) > 360.0) errors += "Invalid arc"
                }
                is Primitive.Label -> validateNumbers(errors, primitive.x, primitive.y)
                is Primitive.Polyline -> {
                    // The 2 to 10,000 point range matches what sample accepts.
                    if (primitive.points.size !in 2..10_000) errors += "Invalid polyline"
                    primitive.points.forEach { validateNumbers(errors, it.x, it.y) }
                }
                is Primitive.Table -> {
                    validateNumbers(errors, primitive.x, primitive.y)
                    // Rows must match the header count, and empty headers fail even with no rows.
                    if (primitive.headers.isEmpty() || primitive.rows.any { it.size != primitive.headers.size }) errors += "Invalid table"
                }
            }
        }
        return errors.toList()
    }
    /**
     * Adds at most one message per call, however many values fail. 100000.0 passes and 100000.1
     * fails.
     */
    private fun validateNumbers(errors: MutableList<String>, vararg values: Double) { if (values.any { !it.isFinite() || kotlin.math.abs(it) > 100_000.0 }) errors += "Invalid coordinate" }
    /**
     * A radius of -200000.0 fails both checks and adds two messages.
     */
    private fun validateRadius(errors: MutableList<String>, radius: Double) { validateNumbers(errors, radius); if (radius <= 0.0) errors += "Invalid radius" }
    fun sample(expression: Arithmetic, from: Double, to: Double, count: Int = 101): Primitive.Polyline {
        // A minimum count of 2 keeps the divisor count - 1 above zero.
        require(from.isFinite() && to.isFinite() && from < to && count in 2..10_000)
        // With from 0, to 1 and count 3, x is 0.0, 0.5 and 1.0, so the last index lands exactly on
        // to.
        val points = List(count) { index -> val x = from + (to - from) * index / (count - 1); val y = expression.evaluate(x); Primitive.Point(x, y) }
        return Primitive.Polyline(points)
    }
    private fun Arithmetic.evaluate(x: Double, depth: Int = 0): Double {
        // The root is at depth 0, so any node nested 64 levels down throws.
        require(depth < 64) { "Expression too deep" }
        val value = when (this) {
            is Arithmetic.Constant -> this.value
            Arithmetic.X -> x
            is Arithmetic.Binary -> {
                // Both operands are evaluated before the operator is checked.
                val leftValue = left.evaluate(x, depth + 1)
                // The left side is evaluated first, so a failing left subtree throws before the
                // right is visited.
                val rightValue = right.evaluate(x, depth + 1)
                // Division by zero or pow overflow yields infinity or NaN instead of throwing. For
                // example, x / x at x = 0 gives NaN.
                when (operator) {
                    "+" -> leftValue + rightValue
                    "-" -> leftValue - rightValue
                    "*" -> leftValue * rightValue
                    "/" -> leftValue / rightValue
                    "^" -> Math.pow(leftValue, rightValue)
                    else -> throw IllegalArgumentException("Unknown arithmetic operator")
                }
            }
        }
        // Checked at every node, so an overflowing intermediate fails even if a later step would
        // bring it back into range.
        require(value.isFinite()) { "Non-finite function sample" }
        return value
    }
}
