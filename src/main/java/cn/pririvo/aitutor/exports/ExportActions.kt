/*
 * Exports a stored PNG asset out of the workspace asset store in one of three ways. It can make a
 * cache copy exposed through a FileProvider share intent, write a new MediaStore album entry, or
 * write to a URI the caller supplies. Every path first checks that the ref equals what the store
 * resolves for its id and that it is a PNG, so a stale or altered ref is rejected before anything
 * is written. saveToAlbum reserves a pending row, fills it through saveToUri, then publishes it.
 * privateCopy writes a temporary file and moves it into place.
 */
package cn.pririvo.aitutor.exports

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.core.content.FileProvider

import cn.pririvo.aitutor.R
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.AssetStore

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class ExportActions(
    private val context: Context,
    private val assets: AssetStore,
    private val copy: UiCopy
) {
    fun share(workspaceId: String, asset: AssetRef): Intent {
        val file = privateCopy(workspaceId, asset)
        // The authority string has to match the authority under which the app's FileProvider is
        // registered, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        return Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .apply {
                // Putting the URI in clipData as well as EXTRA_STREAM lets the read grant reach
                // the receiving app even when the intent is wrapped, for example in a chooser.
                clipData = ClipData.newRawUri(copy.get("export.viewer.title"), uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
    }

    fun saveToAlbum(workspaceId: String, asset: AssetRef): Uri {
        // RELATIVE_PATH and IS_PENDING only exist from API 29, so older devices get an error
        // carrying a localized message, and the caller must pick a location and use saveToUri.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw IllegalArgumentException(copy.get("export.viewer.saveLocationRequired"))
        require(asset == assets.resolve(workspaceId, asset.id) && asset.mimeType == "image/png")
        val appName = context.getString(R.string.app_name)
        val values = ContentValues().apply {
            // For app name "Tutor" and asset id "a1", this gives "Tutor-a1.png" under
            // Pictures/Tutor.
            put(MediaStore.Images.Media.DISPLAY_NAME, "$appName-${asset.id}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$appName")
            // While IS_PENDING is 1, other apps don't see the entry; the update after the copy
            // clears it.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // insert can return null, which becomes an IllegalStateException before any write.
        val uri = checkNotNull(context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
        try {
            saveToUri(workspaceId, asset, uri)
            context.contentResolver.update(
                uri,
                ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                null,
                null
            )
            return uri
        } catch (error: Exception) {
            // Removes the half-written pending entry so no empty image is left behind, then
            // rethrows the original error.
            context.contentResolver.delete(uri, null, null)
            throw error
        }
    }

    fun saveToUri(workspaceId: String, asset: AssetRef, uri: Uri) {
        require(asset == assets.resolve(workspaceId, asset.id) && asset.mimeType == "image/png")
        // Both streams are closed by use even when the copy throws.
        assets.open(workspaceId, asset.id).use { input ->
            checkNotNull(context.contentResolver.openOutputStream(uri)).use { output -> input.copyTo(output) }
        }
    }

    fun privateCopy(workspaceId: String, asset: AssetRef): File {
        require(asset == assets.resolve(workspaceId, asset.id) && asset.mimeType == "image/png")
        val cacheDirectory = File(context.cacheDir, "shared-exports").apply { mkdirs() }.canonicalFile
        val destination = File(cacheDirectory, "${asset.id}.png")
        // The temporary file lives in the same directory as the destination, so ATOMIC_MOVE stays
        // on one filesystem and readers never see a partly written PNG.
        val temporary = File.createTempFile("share-", ".tmp", cacheDirectory)
        try {
            assets.open(workspaceId, asset.id).use { input ->
                temporary.outputStream().use { output -> input.copyTo(output) }
            }
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } finally { temporary.delete() }
        return destination
    }
}
