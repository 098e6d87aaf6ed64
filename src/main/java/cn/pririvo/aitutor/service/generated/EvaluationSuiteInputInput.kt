/*
 * Holds a named suite's source, synthetic flag and optional list of cases, which may be null.
 */
package cn.pririvo.aitutor.service.generated

data class EvaluationSuiteInputInput(
    val name: String,
    val source: String,
    val synthetic: Boolean,
    val cases: List<EvaluationCase>?
)
