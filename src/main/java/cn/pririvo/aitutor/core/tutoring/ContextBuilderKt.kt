/*
 * Maps each study intent to the matching task kind; only ASSESS changes its name, becoming
 * ASSESSMENT.
 */
@file:JvmName("ContextBuilderKt")

package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.skill.flows.TaskKind

/**
 * With no else branch, a new StudyIntent value will not compile until it is mapped here.
 */
fun taskKindOf(intent: StudyIntent): TaskKind = when (intent) {
    StudyIntent.PROBLEM -> TaskKind.PROBLEM
    StudyIntent.CONCEPT -> TaskKind.CONCEPT
    StudyIntent.ASSESS -> TaskKind.ASSESSMENT
    StudyIntent.REVIEW -> TaskKind.REVIEW
    StudyIntent.EXAM -> TaskKind.EXAM
}
