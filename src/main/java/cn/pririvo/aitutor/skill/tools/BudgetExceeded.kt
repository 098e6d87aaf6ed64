/*
 * An exception whose message is its code, thrown by ExecutionBudget when a limit runs out.
 */
package cn.pririvo.aitutor.skill.tools

class BudgetExceeded(val code: String) : IllegalStateException(code)
