/*
 * Picks whether an exam covers all knowledge or only unmastered items.
 */
package cn.pririvo.aitutor.core.exam

enum class ExamScope { ALL_KNOWLEDGE, UNMASTERED_ONLY }
