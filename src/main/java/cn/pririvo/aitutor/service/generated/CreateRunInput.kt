/*
 * Wraps one required quote_id string as the only input value.
 */
package cn.pririvo.aitutor.service.generated

data class CreateRunInput(
    val quote_id: String,
)
