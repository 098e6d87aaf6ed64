/*
 * A sealed interface with no members; its subtypes must share its package and module.
 */
package cn.pririvo.aitutor.skill.flows

sealed interface GuardDecision
