/*
 * Validates the edited update source and writes it synchronously to shared preferences, throwing
 * instead of saving when a rule fails.
 */
package cn.pririvo.aitutor.updates

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.net.URI

internal suspend fun savePreferences(
  prefs: SharedPreferences,
  addressDelegate: MutableState<String>,
  enabledDelegate: MutableState<Boolean>,
) {
  val address = addressDelegate.value
  if (address.isNotBlank()) {
    // A malformed address makes this constructor throw before any rule is checked.
    val uri = URI(address)
    // Only a plain https address that names a directory is accepted.
    require(uri.scheme == "https" && !uri.host.isNullOrBlank() &&
      uri.userInfo == null && uri.query == null && uri.fragment == null &&
      uri.path.endsWith('/'))
  }
  // A blank address is allowed only while updates stay disabled.
  if (enabledDelegate.value) {
    require(address.isNotBlank())
  }
  // commit blocks until written and returns false on failure, which check turns into an exception.
  check(prefs.edit()
    .putString("address", addressDelegate.value)
    .putBoolean("enabled", enabledDelegate.value)
    .commit())
}
