/*
 * Checks payload flags to decide message availability.
 */
package cn.pririvo.aitutor.core.records

import kotlinx.serialization.json.JsonPrimitive

/**
 * Displayed alone suffices; otherwise delivered, published, verified and materialsReady must all
 * be JSON boolean true.
 */
fun RecordEnvelope.isAvailableMessage(): Boolean =
    payload["displayed"] == JsonPrimitive(true) ||
        (payload["delivered"] == JsonPrimitive(true) &&
            payload["published"] == JsonPrimitive(true) &&
            payload["verified"] == JsonPrimitive(true) &&
            payload["materialsReady"] == JsonPrimitive(true))
