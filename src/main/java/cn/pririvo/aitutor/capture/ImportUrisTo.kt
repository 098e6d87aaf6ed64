/*
 * Forwards a list of URIs unchanged to the controller's import.
 */
package cn.pririvo.aitutor.capture

import android.net.Uri

internal fun importUrisTo(controller: CaptureController, uris: List<Uri>) {
    controller.import(uris)
}
