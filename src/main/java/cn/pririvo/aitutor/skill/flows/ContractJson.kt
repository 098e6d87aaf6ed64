/*
 * Parses raw bytes into a JsonObject through FlowJson, turning every other failure into
 * ContractViolation with code INVALID_JSON.
 */
package cn.pririvo.aitutor.skill.flows

import cn.pririvo.aitutor.skill.api.ContractViolation
import kotlinx.serialization.json.JsonObject

object ContractJson {
    fun parseObject(bytes: ByteArray): JsonObject {
        return try {
            FlowJson.parse(bytes)
        } catch (violation: ContractViolation) {
            // Caught before the generic Exception branch, so a violation from FlowJson keeps its
            // own reason.
            throw violation
        } catch (_: Exception) {
            throw ContractViolation("INVALID_JSON")
        }
    }
}
