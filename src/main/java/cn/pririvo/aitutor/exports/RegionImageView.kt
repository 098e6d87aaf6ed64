/*
 * Shows a tall image file scaled to the view's width, decoding only the horizontal strip that is
 * on screen. onDraw turns the scroll offset into a source rectangle and calls decodeVisibleRegion
 * only when that rectangle differs from the cached one. onTouchEvent turns vertical drags into
 * offset changes in source pixels and redraws. The decoded strip is recycled whenever it is
 * replaced and when the view leaves the window.
 */
package cn.pririvo.aitutor.exports

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import java.io.File
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

internal class RegionImageView(
    context: Context,
    private val file: File,
) : View(context) {
    /**
     * Reads only the image dimensions, once, at construction; if outWidth is not positive, onDraw
     * draws nothing.
     */
    private val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also {
        BitmapFactory.decodeFile(file.path, it)
    }
    /**
     * Scroll position in source-image rows, clamped in onDraw.
     */
    private var offset = 0f
    private var lastY = 0f
    private var cached: Bitmap? = null
    /**
     * Matches no real region, so the first draw always decodes.
     */
    private val cachedRegion = Rect(-1, -1, -1, -1)
    private val region = Rect()
    private val destination = RectF()

    init {
        isFocusable = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0 || bounds.outWidth <= 0) return
        val scale = width.toFloat() / bounds.outWidth
        // A 1000-pixel-wide image in a 500×800 view gives scale 0.5 and 1600 visible source rows.
        val visibleHeight = ceil(height / scale).toInt()
        // Keeps the strip from running past the image bottom; an image shorter than the view stays
        // pinned at offset 0.
        offset = offset.coerceIn(0f, max(0, bounds.outHeight - visibleHeight).toFloat())
        region.set(0, offset.toInt(), bounds.outWidth, min(bounds.outHeight, offset.toInt() + visibleHeight))
        if (region != cachedRegion) {
            // Frees the old strip before decoding the new one, so two strips are not held at once.
            cached?.recycle()
            cached = null
            cached = decodeVisibleRegion(file, region, width)
            cachedRegion.set(region)
        }
        // Height follows the actual region, so a strip shorter than the view is not stretched.
        destination.set(0f, 0f, width.toFloat(), region.height() * scale)
        cached?.let { canvas.drawBitmap(it, null, destination, null) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            lastY = event.y
            // Stops an enclosing scroll container from taking over the drag.
            parent?.requestDisallowInterceptTouchEvent(true)
            true
        }
        MotionEvent.ACTION_MOVE -> {
            // Converts the finger movement into source rows; with a 1000-pixel image in a
            // 500-pixel view, a 10-pixel upward drag adds 20 to offset.
            if (width > 0) offset += (lastY - event.y) * bounds.outWidth / width
            lastY = event.y
            invalidate()
            true
        }
        MotionEvent.ACTION_UP -> {
            performClick()
            true
        }
        else -> super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onDetachedFromWindow() {
        cached?.recycle()
        cached = null
        cachedRegion.set(-1, -1, -1, -1)
        super.onDetachedFromWindow()
    }
}
