/*
 * Lists the three outcomes that CallLedger.reserve can report for a call.
 */
package cn.pririvo.aitutor.skill.tools

enum class Reservation { ACQUIRED, EXISTING, CONFLICT }
