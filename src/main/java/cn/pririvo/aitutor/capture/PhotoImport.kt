package cn.pririvo.aitutor.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.AssetStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Import, preview, and transform uploads using only Android's built-in image decoding and EXIF APIs.
 * Source bytes are never upscaled or enhanced.
 */
class PhotoImport(private val context: Context, private val assets: AssetStore) {
    /** Copy a user-selected image through the app and retain its original MIME type. */
    fun import(workspace: String, uri: Uri): AssetRef {
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var read = input.read(buffer)
            while (read >= 0) {
                // Checked before each write, so the buffer never grows past 26,214,400 bytes (25 ×
                // 1024 × 1024) and an oversized stream is rejected partway.
                require(out.size().toLong() + read <= 26_214_400L) { "单张超过 25 MiB，请压缩或分批拍摄" }
                out.write(buffer, 0, read)
                read = input.read(buffer)
            }
            out.toByteArray()
        } ?: throw IllegalArgumentException("无法读取图片，请重新选择")

        // Validate against decoded image data rather than trusting the photo picker's file extension.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decode fills size and MIME type without allocating pixels; unreadable data
        // fails the size check below.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0 &&
            bounds.outMimeType in setOf("image/jpeg", "image/png", "image/webp")) { "请选择有效的 JPEG、PNG 或 WebP 图片" }
        // Long multiplication avoids Int overflow: 50,000 × 50,000 is 2.5 billion, beyond
        // Int.MAX_VALUE.
        require(bounds.outWidth.toLong() * bounds.outHeight <= 150_000_000L) { "图片尺寸过大，请分区拍摄" }
        return assets.importAsset(workspace, ByteArrayInputStream(bytes), bounds.outMimeType)
    }

    /**
     * Decode a bounded preview. Sub-sampling chooses only a power-of-two step to limit memory.
     */
    fun preview(workspace: String, asset: AssetRef, maxEdge: Int = 2_048): Bitmap {
        require(maxEdge in 64..2_048)
        require(asset.workspaceId == workspace)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        assets.open(workspace, asset.id).use { input -> BitmapFactory.decodeStream(input, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片无法解码" }
        var sample = 1
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        // Ceiling division; for example, a longest edge of 5,000 with maxEdge 2,048 stops at
        // sample 4, because 2,500 is still too big and 1,250 fits.
        while ((longest + sample - 1) / sample > maxEdge) sample *= 2
        // Each pass reopens the asset because the earlier stream has already been read.
        val decoded = assets.open(workspace, asset.id).use { input ->
            BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IllegalArgumentException("图片无法解码")
        val orientation = assets.open(workspace, asset.id).use { input ->
            ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
        // The original asset keeps its orientation tags; the preview receives pixels in the upright
        // display orientation.
        val matrix = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    setRotate(90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    setRotate(-90f)
                    postScale(-1f, 1f)
                }
            }
        }
        // With an identity matrix this can return decoded itself, which is why the recycle below
        // checks identity.
        val oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        // Retain the original decode only when no orientation transform was required. Rotation creates
        // a new bitmap; recycling the original here releases its memory promptly.
        if (oriented !== decoded) decoded.recycle()
        return oriented
    }

    /** Create a separate PNG crop/rotation derivative; the source asset is never overwritten. */
    fun transform(
        workspace: String,
        asset: AssetRef,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        turns: Int,
    ): AssetRef {
        // Reject out-of-range or empty regions before decoding; nothing is persisted.
        require((listOf(left, top, right, bottom)).all { it.isFinite() && it in 0f..1f } &&
            left < right && top < bottom) { "请选择有效区域" }
        // Crop fractions apply to the bounded, upright preview, so the derivative's longest edge
        // is at most 2,048 px.
        val source = preview(workspace, asset)
        val sourceLeft = (source.width * left).toInt().coerceAtMost(source.width - 1)
        val sourceTop = (source.height * top).toInt().coerceAtMost(source.height - 1)
        // At least one pixel, so a very thin selection still yields a bitmap.
        val width = (source.width * right).toInt().minus(sourceLeft).coerceAtLeast(1)
        val height = (source.height * bottom).toInt().minus(sourceTop).coerceAtLeast(1)
        val crop = Bitmap.createBitmap(source, sourceLeft, sourceTop, width, height, Matrix().apply {
            // Negative turns are normalised: -1 gives (-1 % 4 + 4) % 4 = 3, which is 270°.
            postRotate((turns % 4 + 4) % 4 * 90f)
        }, false)
        try {
            val png = ByteArrayOutputStream()
            check(crop.compress(Bitmap.CompressFormat.PNG, 100, png))
            require(png.size() <= 26_214_400) { "处理后图片超过 25 MiB，请缩小选区" }
            return assets.importAsset(workspace, ByteArrayInputStream(png.toByteArray()), "image/png")
        } finally {
            // A full-area, unrotated crop can be source itself, so it is recycled only once.
            if (crop !== source) crop.recycle()
            source.recycle()
        }
    }
}
