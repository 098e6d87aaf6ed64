/*
 * Persists the edited source settings off the main thread, then copies them into saved state and
 * clears offers, returning copy text.
 */
package cn.pririvo.aitutor.updates

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.updates.UpdateOffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSettings(
  copy: UiCopy,
  prefs: SharedPreferences,
  addressDelegate: MutableState<String>,
  enabledDelegate: MutableState<Boolean>,
  savedAddressDelegate: MutableState<String>,
  savedEnabledDelegate: MutableState<Boolean>,
  offersDelegate: MutableState<List<UpdateOffer>>,
): String {
  withContext(Dispatchers.IO) { savePreferences(prefs, addressDelegate, enabledDelegate) }
  // Runs only after savePreferences succeeds, so saved state never holds rejected input.
  savedAddressDelegate.value = addressDelegate.value
  savedEnabledDelegate.value = enabledDelegate.value
  // These offers came from the previous address, so they are dropped until the next check.
  offersDelegate.value = emptyList()
  return copy.get("updates.source.saved")
}
