/*
 * Shows a dialog where an account with a valid management session can file a privacy request
 * (export, data deletion or account closure), follow existing requests and download the parts of a
 * completed export. ServiceUiState supplies the session, the request list and a busy flag, and
 * ServiceViewModel handles refreshes, submissions and raw downloads. Each downloaded part is
 * checked against its announced type, length and SHA-256 on the IO dispatcher, then written to a
 * cache file and offered to other apps through a FileProvider share chooser. privacyLabel turns
 * server kind and state codes into localized text.
 */
package cn.pririvo.aitutor.service

import android.content.ClipData
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import cn.pririvo.aitutor.copy.LocalUiCopy
import cn.pririvo.aitutor.copy.UiCopy
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ServicePrivacyDialog(
  state: ServiceUiState,
  vm: ServiceViewModel,
  onVerify: () -> Unit,
  onClose: () -> Unit,
) {
  val copy = LocalUiCopy.current
  // The request type starts as "export", and its value is one of the three keys listed in the
  // Choice below.
  var kind by remember { mutableStateOf("export") }
  var acknowledged by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  // This local flag only disables the download buttons while one download runs. Submit, verify and
  // refresh are gated by state.busy instead.
  var busy by remember { mutableStateOf(false) }
  // A new key per request type, so a repeated submit of the same type is deduplicated.
  val idempotencyKey = remember(kind) { UUID.randomUUID().toString() }
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  // Keyed on Unit, so it runs once when the dialog enters composition, and only if the session was
  // valid at that moment.
  LaunchedEffect(Unit) {
    if (state.management?.valid() == true) vm.refreshPrivacy()
  }
  AlertDialog(onDismissRequest = onClose, confirmButton = {
    TextButton(onClick = onClose) { Text(copy.get("service.common.close")) }
  }, title = { Text(copy.get("service.privacy.title")) }, text = {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      Text(copy.get("service.privacy.policy"))
      if (state.management?.valid() == true) {
        Choice(
          copy.get("service.privacy.requestType"),
          kind,
          listOf(
            "export" to copy.get("service.privacy.export"),
            "delete_data" to copy.get("service.privacy.delete"),
            "close_account" to copy.get("service.privacy.closeAccount"),
          ),
        ) {
          kind = it
          // The consent text differs between export and deletion, so switching type clears any
          // earlier acknowledgement.
          acknowledged = false
        }
        Acknowledgement(
          acknowledged,
          { acknowledged = it },
          copy.get(
            if (kind == "export") "service.privacy.exportConsent"
            else "service.privacy.deleteConsent",
          ),
        )
        // Enabled only after consent and while the view model is idle. Pressing it twice for the
        // same kind sends the same idempotency key both times.
        Button({ vm.requestPrivacy(kind, idempotencyKey) }, Modifier.fillMaxWidth(), acknowledged && !state.busy) {
          Text(copy.get("service.privacy.submit"))
        }
      } else {
        Text(copy.get("service.privacy.verificationRequired"))
        OutlinedButton(onVerify, Modifier.fillMaxWidth(), !state.busy) { Text(copy.get("service.account.verification")) }
      }
      // Shown whether or not the session is valid. What a refresh does without a session is up to
      // the view model.
      OutlinedButton(vm::refreshPrivacy, Modifier.fillMaxWidth(), !state.busy) { Text(copy.get("service.privacy.refresh")) }
      error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
      state.privacy.forEach { request ->
        HorizontalDivider()
        // A request with kind "export" and state "completed" shows both localized labels joined by
        // a middle dot.
        Text("${privacyLabel(copy, request.kind)} · ${privacyLabel(copy, request.state)}")
        if (request.stage.isNotBlank()) Text(copy.format("service.privacy.stage", "stage" to request.stage), style = MaterialTheme.typography.bodySmall)
        if (request.errorCode.isNotBlank()) Text(copy.format("service.privacy.code", "code" to request.errorCode), style = MaterialTheme.typography.bodySmall)
        request.retained.forEach {
          Text(copy.format("service.privacy.retained", "value" to it), style = MaterialTheme.typography.bodySmall)
        }
        // Download buttons appear only for completed exports, and only while the session is still
        // valid.
        if (state.management?.valid() == true && request.kind == "export" && request.state == "completed") {
          Text(copy.format("service.privacy.expires", "time" to request.expiresAt), style = MaterialTheme.typography.bodySmall)
          request.parts.forEach { part ->
            OutlinedButton({
              scope.launch {
                busy = true
                error = null
                try {
                  // Network, hashing and file writing run off the main thread. The block returns
                  // the written file, or throws if a check fails.
                  val file = withContext(Dispatchers.IO) {
                    val response =
                      vm.api.download(
                        "/privacy/requests/${request.id.encode()}/download?part=${part.number}",
                        state.management?.takeIf { it.valid() },
                      )
                    // The part must match the announced type, size and checksum before it is shared.
                    require(response.mime == "application/zip" && response.bytes.size.toLong() == part.bytes) {
                      "INVALID_EXPORT_FORMAT_OR_LENGTH"
                    }
                    // Each digest byte becomes two lowercase hex digits, so a byte of 0x0a gives
                    // "0a" and a 32-byte SHA-256 gives 64 characters. The comparison below ignores
                    // case, so an uppercase checksum from the server still matches.
                    val actual = MessageDigest.getInstance("SHA-256").digest(response.bytes)
                      .joinToString("") { "%02x".format(it) }
                    require(actual.equals(part.sha256, ignoreCase = true)) { "EXPORT_CHECKSUM_FAILED" }
                    // mkdirs does nothing if the directory already exists.
                    val directory = File(context.cacheDir, "shared-exports").apply { mkdirs() }
                    // createTempFile adds a unique suffix, so downloading the same part twice
                    // never overwrites an earlier file that may still be shared.
                    File.createTempFile("study-export-${part.number}-", ".zip", directory).apply {
                      writeBytes(response.bytes)
                    }
                  }
                  // The authority must match a FileProvider that the app declares under its
                  // package name plus ".files". Otherwise this call throws, and the catch below
                  // reports the error.
                  val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                  val send = Intent(Intent.ACTION_SEND).apply {
                    type = "application/zip"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION gives the
                    // receiving app read access to the content URI.
                    clipData = ClipData.newRawUri(copy.get("service.privacy.chooserTitle"), uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                  }
                  context.startActivity(Intent.createChooser(send, copy.get("service.privacy.chooserLabel")))
                } catch (caught: Exception) {
                  // Failed require checks arrive here as IllegalArgumentException carrying the
                  // code string. serviceErrorMessage turns any exception into display text,
                  // falling back to the generic download-failure message.
                  error = serviceErrorMessage(copy, caught, copy.get("service.privacy.downloadFailed"))
                } finally {
                  // Runs on success and on failure, so the download buttons are always enabled
                  // again.
                  busy = false
                }
              }
            }, Modifier.fillMaxWidth(), !busy) {
              Text(copy.format("service.privacy.downloadPart", "n" to part.number.toString()))
            }
          }
        }
      }
    }
  })
}

/**
 * The map is rebuilt on every call. A code not listed, such as a new server state, is shown as its
 * raw string.
 */
private fun privacyLabel(copy: UiCopy, value: String) =
  mapOf(
    "export" to copy.get("service.privacy.export"),
    "delete_data" to copy.get("service.privacy.delete"),
    "close_account" to copy.get("service.privacy.closeAccount"),
    "pending" to copy.get("service.privacy.pending"),
    "processing" to copy.get("service.privacy.processing"),
    "pending_settlement" to copy.get("service.privacy.pendingSettlement"),
    "retrying" to copy.get("service.privacy.retrying"),
    "blocked" to copy.get("service.privacy.manualReview"),
    "completed" to copy.get("service.privacy.completed"),
    "cancelled" to copy.get("service.privacy.cancelled"),
  )[value] ?: value
