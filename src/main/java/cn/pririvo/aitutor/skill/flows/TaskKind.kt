/*
 * Kinds of tutoring task, each selecting a completion mode and required sections.
 */
package cn.pririvo.aitutor.skill.flows

enum class TaskKind { PROBLEM, CONCEPT, ASSESSMENT, REVIEW, EXAM }
