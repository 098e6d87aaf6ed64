/*
 * Lists the five modes that a Generate effect can allow.
 */
package cn.pririvo.aitutor.skill.api

enum class Mode { ASK_THOUGHT, HINT, LESSON, FEEDBACK, SOLUTION }
