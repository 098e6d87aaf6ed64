/*
 * Selects between two export kinds, Complete and Progress.
 */
package cn.pririvo.aitutor.learning

enum class ExportChoice {
    Complete,
    Progress,
}
