/*
 * Renders a validated FigureSpec into a standalone SVG and stores it as an asset. render walks the
 * primitives in order and appends SVG markup to one shared buffer. As it goes, it records every
 * coordinate it touches, plus an estimated box for each label, in a points list. Once all
 * primitives are drawn, those points set the canvas size and viewBox. The serialized spec is
 * embedded in the SVG metadata, text elements get shared styling by string replacement, and the
 * bytes are imported through AssetStore on the IO dispatcher.
 */
package cn.pririvo.aitutor.materials

import cn.pririvo.aitutor.core.materials.FigureSpec
import cn.pririvo.aitutor.core.materials.FigureValidator
import cn.pririvo.aitutor.core.materials.MarkdownBlocks
import cn.pririvo.aitutor.core.materials.Primitive
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.AssetStore
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FigureRenderer(private val assets: AssetStore) {
    suspend fun render(workspaceId: String, spec: FigureSpec): AssetRef = withContext(Dispatchers.IO) {
        val errors = FigureValidator.validate(spec)
        // Any validation messages are joined into one IllegalArgumentException, so nothing is
        // drawn for an invalid spec.
        require(errors.isEmpty()) { errors.joinToString() }
        val points = mutableListOf<Pair<Double, Double>>()
        val draw = StringBuilder()
        fun addPoint(x: Double, y: Double) { points += x to y }
        // Approximate text extent so labels fit inside the computed canvas.
        fun labelBox(x: Double, y: Double, text: String) { addPoint(x, y - 20); addPoint(x + text.length * 18, y + 8) }
        fun text(x: Double, y: Double, value: String) {
            // For "abc" at (0, 100), this adds (0, 80) and (54, 108) to the extent.
            labelBox(x, y, value)
            draw.append("<text x=\"$x\" y=\"$y\">${MarkdownBlocks.escape(value)}</text>")
        }
        fun line(x1: Double, y1: Double, x2: Double, y2: Double, arrow: Boolean = false) {
            addPoint(x1, y1); addPoint(x2, y2)
            draw.append("<line x1=\"$x1\" y1=\"$y1\" x2=\"$x2\" y2=\"$y2\"${if (arrow) " marker-end=\"url(#arrow)\"" else ""}/>")
        }
        // r is an angle in degrees around the arc's centre; with y pointing down in SVG, 90
        // degrees lands at radius units below the centre.
        fun arcPoint(a: Primitive.Arc, r: Double): String {
            val radians = r * PI / 180
            return "${a.x + a.radius * cos(radians)} ${a.y + a.radius * sin(radians)}"
        }
        spec.primitives.forEach {
            when (it) {
                is Primitive.Point -> {
                    addPoint(it.x, it.y)
                    draw.append("<circle cx=\"${it.x}\" cy=\"${it.y}\" r=\"3\" fill=\"#18354a\"/>")
                    text(it.x + 5, it.y - 8, it.label)
                }

                is Primitive.Line -> line(it.x1, it.y1, it.x2, it.y2)
                is Primitive.Arrow -> {
                    line(it.x1, it.y1, it.x2, it.y2, true)
                    text(it.x2 + 10, it.y2, it.label)
                }

                is Primitive.Axis -> {
                    line(it.x1, it.y1, it.x2, it.y2, true)
                    text(it.x2 + 10, it.y2, it.label)
                }

                is Primitive.Label -> text(it.x, it.y, it.text)
                is Primitive.Circle -> {
                    addPoint(it.x - it.radius, it.y - it.radius); addPoint(it.x + it.radius, it.y + it.radius)
                    draw.append("<circle cx=\"${it.x}\" cy=\"${it.y}\" r=\"${it.radius}\"/>")
                }

                is Primitive.Arc -> {
                    addPoint(it.x - it.radius, it.y - it.radius); addPoint(it.x + it.radius, it.y + it.radius)
                    // This value fills the sweep-flag slot, and large-arc is always 0; splitting
                    // the arc at its midpoint keeps each half within 180 degrees for sweeps up to
                    // 360.
                    val large = if (it.sweepDegrees > 0) 1 else 0
                    draw.append("<path d=\"M ${arcPoint(it, it.startDegrees)} A ${it.radius} ${it.radius} 0 0 $large ${arcPoint(it, it.startDegrees + it.sweepDegrees / 2)} A ${it.radius} ${it.radius} 0 0 $large ${arcPoint(it, it.startDegrees + it.sweepDegrees)}\"/>")
                }

                is Primitive.Polyline -> {
                    it.points.forEach { p -> addPoint(p.x, p.y) }
                    draw.append("<polyline points=\"${it.points.joinToString(" ") { p -> "${p.x},${p.y}" }}\"/>")
                }

                is Primitive.Table -> {
                    val rows = listOf(it.headers) + it.rows
                    val colWidths =
                        it.headers.indices.map { c -> (rows.maxOf { r -> r[c].length } * 18 + 20).coerceAtLeast(80).toDouble() }
                    rows.forEachIndexed { r, row ->
                        var x = it.x
                        row.forEachIndexed { c, cell ->
                            text(8 + x, it.y + r * 36 + 25, cell)
                            line(x, it.y + r * 36, x + colWidths[c], it.y + r * 36)
                            line(x, it.y + r * 36, x, it.y + (r + 1) * 36)
                            x += colWidths[c]
                        }
                        // Closes the row with its right border after the last cell.
                        line(x, it.y + r * 36, x, it.y + (r + 1) * 36)
                    }
                    // Bottom border under the final row, spanning the sum of the column widths.
                    line(it.x, it.y + rows.size * 36, it.x + colWidths.sum(), it.y + rows.size * 36)
                }
            }
        }
        // minOf throws if no primitive recorded a point. A 30-unit margin pads each side: x from
        // 10 to 210 gives minX -20 and width 260.
        val minX = points.minOf { it.first } - 30
        val minY = points.minOf { it.second } - 30
        val width = points.maxOf { it.first } - minX + 30
        val height = points.maxOf { it.second } - minY + 30
        require(width <= 20_000 && height <= 20_000) { "Figure exceeds supported canvas" }
        // The spec JSON is escaped so it can sit inside the metadata element as text.
        val encodedSpec = MarkdownBlocks.escape(Json.encodeToString<FigureSpec>(spec))
        // The replace adds fill, font and no-stroke to every text element, overriding the group's
        // stroke and no-fill.
        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"$width\" height=\"$height\" viewBox=\"$minX $minY $width $height\"><title>${MarkdownBlocks.escape(spec.caption)}</title><metadata>$encodedSpec</metadata><defs><marker id=\"arrow\" markerWidth=\"8\" markerHeight=\"8\" refX=\"7\" refY=\"4\" orient=\"auto\" markerUnits=\"strokeWidth\"><path d=\"M 0 0 L 8 4 L 0 8 Z\" fill=\"#18354a\"/></marker></defs><g fill=\"none\" stroke=\"#18354a\" stroke-width=\"1.8\" stroke-linejoin=\"round\">$draw</g></svg>"
            .replace("<text ", "<text fill=\"#18354a\" stroke=\"none\" font-size=\"18\" font-family=\"sans-serif\" ")
        assets.importAsset(workspaceId, svg.toByteArray().inputStream(), "image/svg+xml")
    }
}
