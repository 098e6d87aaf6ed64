/*
 * Models a flow event as a free-form kind string plus a JSON object payload.
 */
package cn.pririvo.aitutor.skill.api

import kotlinx.serialization.json.JsonObject

data class FlowEvent(val kind: String, val payload: JsonObject)
