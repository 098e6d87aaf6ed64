/*
 * Owns a decoded bitmap until publish hands it out; release recycles it only when it was never
 * published.
 */
package cn.pririvo.aitutor.capture

import android.graphics.Bitmap

class PreviewBitmapLease {
    var decoded: Bitmap? = null
    private var published = false

    fun publish(): Bitmap = checkNotNull(decoded).also { published = true }

    fun release() {
        if (!published) decoded?.recycle()
        decoded = null
    }
}
