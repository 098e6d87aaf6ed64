/*
 * Builds three-message repair turns that replay a model's draft and ask it to try again.
 * draftRepair re-encodes a well-formed draft as the assistant turn and follows it with a JSON
 * system message listing the verification result, the allowed ids and the draft's ids that fall
 * outside them. malformedDraftRepair replays the raw body instead, with a fixed message that ends
 * with the failing stage. Both end with the caller's instruction as the user turn.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.models.ModelMessage
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.flows.ScopeRules
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sorting makes the arrays independent of set or list order, so equal inputs always give identical
 * JSON text; duplicates are kept, e.g. ["b","a","b"] becomes ["a","b","b"].
 */
private fun draftRepairIds(ids: Collection<String>): JsonArray = buildJsonArray {
    ids.sorted().forEach { add(JsonPrimitive(it)) }
}

/**
 * Builds the second turn for a shape-valid draft: prior assistant output, terse error, and repair rules.
 */
fun draftRepair(
    draft: TeachingDraft,
    report: VerificationReport,
    scope: ScopeRules,
    instruction: String,
): List<ModelMessage> = listOf(
    ModelMessage(
        "assistant",
        listOf(ContentBlock.Text(encodeDraft(draft).toString())),
    ),
    ModelMessage(
        "system",
        listOf(
            ContentBlock.Text(
                buildJsonObject {
                    put("verificationStatus", report.status.name)
                    put("issues", draftRepairIds(report.issues))
                    put("basis", report.basis)
                    // Review ids are subtracted, so an id in both sets is not offered as allowed,
                    // e.g. allowed {c1,c2} and review {c2} give ["c1"].
                    put(
                        "allowedConceptIds",
                        draftRepairIds(scope.allowedConceptIds - scope.reviewConceptIds),
                    )
                    put(
                        "allowedMethodIds",
                        draftRepairIds(scope.allowedMethodIds - scope.reviewMethodIds),
                    )
                    // The invalid lists apply the exact test behind the allowed lists to the
                    // draft's own ids.
                    put(
                        "invalidConceptIds",
                        draftRepairIds(
                            draft.conceptIds.filterNot {
                                // Keeps only the ids to flag: an id that is under review, or
                                // outside the allowed set, counts as invalid.
                                it in scope.allowedConceptIds && it !in scope.reviewConceptIds
                            },
                        ),
                    )
                    put(
                        "invalidMethodIds",
                        draftRepairIds(
                            draft.methodIds.filterNot {
                                it in scope.allowedMethodIds && it !in scope.reviewMethodIds
                            },
                        ),
                    )
                }.toString(),
            ),
        ),
    ),
    ModelMessage("user", listOf(ContentBlock.Text(instruction))),
)

/** Build the second turn for a syntactically unusable draft. */
fun malformedDraftRepair(
    body: String,
    stage: String,
    instruction: String,
): List<ModelMessage> = listOf(
    ModelMessage("assistant", listOf(ContentBlock.Text(body))),
    ModelMessage("system", listOf(ContentBlock.Text("检查未通过，请按相同学段改写；仍缺条件则说明。问题：$stage"))),
    ModelMessage("user", listOf(ContentBlock.Text(instruction))),
)
