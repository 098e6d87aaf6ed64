/*
 * Levels MasteryReducer can return, from unresolved through consolidated.
 */
package cn.pririvo.aitutor.core.review

enum class MasteryLevel { UNRESOLVED, EXPLAINED, ASSISTED, INDEPENDENT, CONSOLIDATED }
