/*
 * Stateless singleton GuardDecision; as a data object it equals only itself.
 */
package cn.pririvo.aitutor.skill.flows

data object Allow : GuardDecision
