/*
 * Pairs one evaluation run with its per-case results, where the result list may be null.
 */
package cn.pririvo.aitutor.service.generated

data class EvaluationView(
    val run: EvaluationRun,
    val cases: List<EvaluationCaseResult>?
)
