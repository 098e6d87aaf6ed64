/*
 * Holds suite fields and a case list that may be null but must always be passed.
 */
package cn.pririvo.aitutor.service.generated

data class EvaluationSuiteInput(
    val name: String,
    val source: String,
    val synthetic: Boolean,
    val cases: List<EvaluationCase>?,
)
