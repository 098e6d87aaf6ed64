/*
 * The seven operations that FlowParser assigns to node kinds.
 */
package cn.pririvo.aitutor.skill.flows

enum class Operation { ASK, AWAIT_STUDENT, GENERATE, TOOL, PUBLISH, FINISH, PAUSE }
