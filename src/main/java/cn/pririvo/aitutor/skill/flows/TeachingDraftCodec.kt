/*
 * Decodes raw bytes into a TeachingDraft, passing ContractViolation through unchanged and turning
 * any other exception into ContractViolation INVALID_DRAFT.
 */
package cn.pririvo.aitutor.skill.flows

import cn.pririvo.aitutor.skill.api.ContractViolation
import cn.pririvo.aitutor.skill.api.TeachingDraft

object TeachingDraftCodec {
    fun decode(bytes: ByteArray): TeachingDraft = try {
        FlowJson.draft(FlowJson.parse(bytes))
    } catch (error: ContractViolation) {
        throw error
    } catch (e: Exception) {
        throw ContractViolation("INVALID_DRAFT")
    }
}
