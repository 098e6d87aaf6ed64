package cn.pririvo.aitutor.core.materials

import kotlinx.serialization.Serializable

/**
 * Closed catalogue of drawing primitives. Every shape the renderer can draw is a variant
 * of this sealed interface, serialized polymorphically by kotlinx.serialization.
 */
@Serializable
sealed interface Primitive {

    /**
     * Straight segment between two endpoints.
     *
     * @property x1 horizontal start.
     * @property y1 vertical start.
     * @property x2 horizontal end.
     * @property y2 vertical end.
     */
    @Serializable
    data class Line(
        val x1: Double,
        val y1: Double,
        val x2: Double,
        val y2: Double,
    ) : Primitive

    /**
     * Line with an arrowhead at [x2]/[y2].
     *
     * @property x1 horizontal arrow tail.
     * @property y1 vertical arrow tail.
     * @property x2 horizontal arrow head.
     * @property y2 vertical arrow head.
     * @property label optional short text; empty string means none.
     */
    @Serializable
    data class Arrow(
        val x1: Double,
        val y1: Double,
        val x2: Double,
        val y2: Double,
        val label: String = "",
    ) : Primitive

    /**
     * Circle given by its centre and radius.
     *
     * @property x horizontal centre position.
     * @property y vertical centre position.
     * @property radius radius, in the same units as [x]/[y].
     */
    @Serializable
    data class Circle(
        val x: Double,
        val y: Double,
        val radius: Double,
    ) : Primitive

    /**
     * Arc — used for angle marks, rotation trajectories, partial swept regions.
     *
     * @property x horizontal arc centre.
     * @property y vertical arc centre.
     * @property radius radius.
     * @property startDegrees angle where the arc starts, in degrees.
     * @property sweepDegrees sweep from [startDegrees], in degrees.
     */
    @Serializable
    data class Arc(
        val x: Double,
        val y: Double,
        val radius: Double,
        val startDegrees: Double,
        val sweepDegrees: Double,
    ) : Primitive

    /**
     * Free-standing label / formula text at a position.
     */
    @Serializable
    data class Label(
        val x: Double,
        val y: Double,
        val text: String,
    ) : Primitive

    /**
     * Coordinate / number-line axis.
     *
     * @property x1 horizontal of the axis start end-point.
     * @property y1 vertical of the axis start end-point.
     * @property x2 horizontal of the axis tip.
     * @property y2 vertical of the axis tip.
     * @property label the text for the axis (e.g. "x", "θ", "t").
     */
    @Serializable
    data class Axis(
        val x1: Double,
        val y1: Double,
        val x2: Double,
        val y2: Double,
        val label: String,
    ) : Primitive

    /**
     * A labelled point — a single dot at [x]/[y] with an optional name.
     *
     * @property x horizontal coordinate of the dot centre.
     * @property y vertical coordinate of the dot centre.
     * @property label optional letter / short string. Use an empty string when no label
     *   is needed.
     */
    @Serializable
    data class Point(
        val x: Double,
        val y: Double,
        val label: String = "",
    ) : Primitive

    /**
     * Open polyline through an ordered list of anchor points.
     *
     * @property points ordered anchor list.
     */
    @Serializable
    data class Polyline(
        val points: List<Point>,
    ) : Primitive

    /**
     * Static data table. [headers] defines the columns; each [rows] list is a row.
     *
     * @property x horizontal position of the table.
     * @property y vertical position of the table.
     * @property headers column titles (one per column).
     * @property rows data rows; each inner list has one entry per [headers] item.
     */
    @Serializable
    data class Table(
        val x: Double,
        val y: Double,
        val headers: List<String>,
        val rows: List<List<String>>,
    ) : Primitive
}
