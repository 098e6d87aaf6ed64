/*
 * Lists the three outcomes a verification report can carry as its status.
 */
package cn.pririvo.aitutor.core.tutoring

enum class VerificationStatus { VERIFIED, NEEDS_CLARIFICATION, REVISE }
