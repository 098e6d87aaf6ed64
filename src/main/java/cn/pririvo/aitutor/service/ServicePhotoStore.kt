/*
 * Turns a picked image into a bitmap, crops it, and writes the crop to a private folder as PNG.
 * read first copies the content into memory under a 25 MiB cap and checks size and type from the
 * header only. It then decodes with power-of-two downsampling and applies the EXIF orientation.
 * crop takes fractional edges of the result plus quarter turns, and save writes that to a
 * temporary PNG in the store's folder. Failures throw with short codes such as IMAGE_TOO_LARGE.
 */
package cn.pririvo.aitutor.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

internal class ServicePhotoStore(private val context: Context) {
    /**
     * The folder sits under noBackupFilesDir and is created up front so that save can create temp
     * files in it.
     */
    private val directory = File(context.noBackupFilesDir, "service-pending-captures").apply { mkdirs() }

    fun read(uri: Uri): Bitmap {
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The check runs before each write, so the buffer never grows past 25 MiB.
                require(output.size() + read <= 25 * 1024 * 1024) { "IMAGE_TOO_LARGE" }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        } ?: error("IMAGE_READ_FAILED")
        // A bounds-only decode gives width, height and MIME type without allocating pixels. For
        // unreadable data the width stays non-positive, so the check below fails.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0 &&
            bounds.outWidth.toLong() * bounds.outHeight <= 150_000_000L &&
            bounds.outMimeType in setOf("image/png", "image/jpeg", "image/webp")
        ) { "IMAGE_FORMAT_INVALID" }
        var sampleSize = 1
        // Doubling stops once the long side over the sample is at most 4096. For example, 10000 px
        // gives 2 (5000 px), then 4 (2500 px), so the sample is 4.
        while (max(bounds.outWidth, bounds.outHeight) / sampleSize > 4096) sampleSize *= 2
        val source = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sampleSize },
        ) ?: error("IMAGE_DECODE_FAILED")
        // A missing orientation tag counts as normal, and normal or unknown values leave the
        // identity matrix.
        val orientation = ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose is a 90° turn followed by a horizontal mirror, and transverse uses -90°
            // with the same mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
        }
        // createBitmap can return the source itself, so the source is recycled only when a new
        // bitmap was made.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            .also { if (it != source) source.recycle() }
    }

    fun crop(
        source: Bitmap,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        turns: Int,
    ): Bitmap {
        // Edges are fractions of the source size, from 0 to 1, and each must be less than its
        // opposite edge.
        require(left >= 0f && top >= 0f && right <= 1f && bottom <= 1f && left < right && top < bottom)
        val x = (left * source.width).toInt().coerceAtMost(source.width - 1)
        val y = (top * source.height).toInt().coerceAtMost(source.height - 1)
        // Example: on a 1000×800 source with left 0.1, right 0.5, top 0.25 and bottom 1.0, the
        // crop is x 100, y 200, width 400 and height 600.
        val width = ((right * source.width).toInt() - x).coerceIn(1, source.width - x)
        val height = ((bottom * source.height).toInt() - y).coerceIn(1, source.height - y)
        // Because of the remainder, 5 turns rotate 90°, and -1 turns rotate -90°.
        val matrix = Matrix().apply { postRotate((turns % 4) * 90f) }
        return Bitmap.createBitmap(source, x, y, width, height, matrix, true)
    }

    fun save(bitmap: Bitmap): File {
        val file = File.createTempFile("selected-", ".png", directory)
        // The check throws if compress reports failure. PNG is lossless, so the quality value of
        // 100 has no effect.
        file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        // The size limit is checked only after the whole file is written.
        require(file.length() <= 25L * 1024 * 1024) { "CROP_TOO_LARGE" }
        return file
    }
}
