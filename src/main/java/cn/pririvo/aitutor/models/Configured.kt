/*
 * Whether a configuration was recorded, plus an optional list of failures.
 */
package cn.pririvo.aitutor.models

data class Configured(
    val recorded: Boolean,
    val failures: List<String>?,
)
