/*
 * Fixed set of five study intents, with no behaviour attached.
 */
package cn.pririvo.aitutor.core.tutoring

enum class StudyIntent { PROBLEM, CONCEPT, ASSESS, REVIEW, EXAM }
